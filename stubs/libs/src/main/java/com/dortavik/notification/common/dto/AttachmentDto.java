// Stand-in for the notification library: a mail attachment, inline data or a link (written from the callers).
package com.dortavik.notification.common.dto;

import lombok.Data;

@Data
public class AttachmentDto {
  private byte[] data;
  private String name;
  private String type;
  private String url;
}
