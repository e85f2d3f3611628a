// Stand-in for the invoicing library: a file returned as JSON (content, name, content type).
package com.dortavik.invoicing.dtos;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class FileDTO {
  private byte[] content;
  private String fileName;
  private String contentType;
}
