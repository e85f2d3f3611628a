/*
 * Holds a document's name, source and sample; @Data generates accessors, equals, hashCode and
 * toString.
 */
package com.dortavik.cms.dtos;

import lombok.Data;

@Data
public class ContractDocumentDTO {
  private String documentName;
  private String documentSource;
  private String documentSample;
}
