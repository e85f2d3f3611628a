/*
 * Bundles the attributes of a contract request, including service type, client code, movement
 * type, three zoom codes, retail type and booking timestamp; Lombok's Data adds accessors, equals
 * and hashCode.
 */
package com.dortavik.cms.dtos;

import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.enums.RetailType;
import com.dortavik.finance.zoom.enums.CNMovementType;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ContractRequestDTO {

  private ServiceType serviceType;
  private String clientCode;
  private CNMovementType cnMovementType;
  private String zoomMicroMarketCode;
  private String zoomConsignorCode;
  private String zoomRpCode;
  private RetailType retailType;
  /**
   * A boxed Long, so an unset value is null rather than zero.
   */
  private Long bookingTimestampStartOfDay;

}
