/*
 * Carries the inputs of a client pincode serviceability query; Lombok generates accessors, equals,
 * hashCode, a builder and both constructors, and every field is an object type, so unset fields
 * stay null.
 */
package com.dortavik.cms.dtos;

import com.dortavik.cms.constants.ServiceType;
import com.dortavik.finance.zoom.enums.CNMovementType;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ClientPincodeServiceabilityRequestDTO {

  /**
   * A boxed Integer, so a pincode that was never set reads as null rather than zero.
   */
  private Integer pincode;

  private String clientCode;

  private ServiceType serviceType;

  private Long timeStamp;

  private String odaOpaType;

  private String retailType;

  private String zoomMMCode;

  private String zoomConsignorCode;

  private CNMovementType cnMovementType;

}
