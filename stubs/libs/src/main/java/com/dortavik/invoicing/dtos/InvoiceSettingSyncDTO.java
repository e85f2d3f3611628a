// Stand-in for the invoicing library: a client's invoice settings sent to invoicing (written from the callers).
package com.dortavik.invoicing.dtos;

import lombok.Data;

@Data
public class InvoiceSettingSyncDTO {
  private String clientCode;
  private String serviceType;
  private Boolean isCustomAnnexure;
  private Boolean customInvoiceTemplate;
}
