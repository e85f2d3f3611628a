// Stand-in for the ERP integration library: an XML document ready to push to the ERP.
package com.dortavik.erp.integration.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class XMLDto {
  private String xmlString;
}
