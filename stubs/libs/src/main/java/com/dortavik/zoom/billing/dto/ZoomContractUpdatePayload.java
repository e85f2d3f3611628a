// Stand-in for the zoom billing library: contract update sent to zoom billing (written from the callers).
package com.dortavik.zoom.billing.dto;

import java.util.List;

import lombok.Data;

@Data
public class ZoomContractUpdatePayload {
  private String contractCode;
  private List<CustomField> clientCustomFields;
  private String actionTakenBy;
}
