// Stand-in for the notification library: the notification service's answer to a mail (written from the callers).
package com.dortavik.notification.common.response;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SendEmailResponse {
  private Integer code;
  private String message;
}
