// Stand-in for the prime billing library: contract update sent to prime billing (written from the callers).
package com.dortavik.prime.billing.dto;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class ContractUpdatePayload {
  private String contractCode;
  private String clientCode;
  private List<String> documentsRequired;
  private String customFieldsForClient;
  private String customFieldsForPOD;
  private List<CustomField> customClientFields;
  private List<CustomField> customPodFields;
  private Map<String, Long> forceExpiredRoutes;

  /** Comma-separated document names. */
  public void setDocumentsRequired(String documentsRequired) {
    this.documentsRequired = documentsRequired == null ? null
        : Arrays.asList(documentsRequired.split(","));
  }

  public void setDocumentsRequired(List<String> documentsRequired) {
    this.documentsRequired = documentsRequired;
  }
}
