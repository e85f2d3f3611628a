package com.dortavik.cms.dtos;

import lombok.Getter;
import lombok.Setter;

/**
 * Lane suggested for a failed consignment, with the contract it belongs to.
 */
@Getter
@Setter
public class AutoTagLaneToFailedCnDTO {
  private String cnote;
  private ZoomLaneDTO zoomLaneDTO;
  private ClientContractDTO clientContractDTO;
}
