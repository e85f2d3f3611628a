// Stand-in for the maker's finance library: a mail template (subject/body with ${...} placeholders).
package com.dortavik.finance.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class EmailTemplateDTO {

  private String templateCode;
  private String fromEmail;
  /** Comma-separated addresses. */
  private String replyToEmailList;
  private String subject;
  private String body;
}
