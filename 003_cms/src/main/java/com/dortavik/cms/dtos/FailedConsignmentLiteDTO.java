/*
 * Holds one consignment, keyed by its cnote, with client code, service, movement type, from and to
 * PC and branch codes and booking timestamp, filled through setters after the implicit no-arg
 * constructor.
 */
package com.dortavik.cms.dtos;

import com.dortavik.cms.constants.ServiceCategory;
import com.dortavik.finance.zoom.enums.CNMovementType;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class FailedConsignmentLiteDTO {
  private String cmsClientCode;
  private String serviceType;
  private ServiceCategory serviceCategory;
  private String cnote;
  private CNMovementType cnMovementType;
  private String fromPcCode;
  private String toPcCode;
  private String fromBranchCode;
  private String toBranchCode;
  private Long bookingTimestamp;
}
