/*
 * Collects the client, service, timing, Zoom and access settings plus a list of ODA/OPA pincode
 * entries for one bulk serviceability request, with Lombok accessors, constructors and a builder.
 */
package com.dortavik.cms.dtos;

import com.dortavik.cms.constants.ServiceCategory;
import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.constants.UsageAccessType;
import com.dortavik.finance.zoom.enums.CNMovementType;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@Builder
@AllArgsConstructor
public class BulkPincodeServiceabilityRequestDTO {

  private String clientCode;
  private ServiceType serviceType;
  private ServiceCategory serviceCategory;
  /**
   * As a wrapper Long, this stays null unless a builder, setter or constructor assigns it.
   */
  private Long timeStamp;
  private String retailType;
  private String zoomMMCode;
  private String zoomConsignorCode;
  private String zoomRpCode;
  private CNMovementType cnMovementType;
  private List<OdaOpaPincodeDTO> odaOpaPincodeDTOs;
  private UsageAccessType usageAccessType;

}
