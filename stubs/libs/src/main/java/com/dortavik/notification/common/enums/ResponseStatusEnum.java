// Stand-in for the notification library: answer codes of the notification service (written from the callers).
package com.dortavik.notification.common.enums;

public enum ResponseStatusEnum {
  SUCCESS(200),
  BAD_REQUEST(400),
  FAILURE(500);

  private final Integer code;

  ResponseStatusEnum(Integer code) {
    this.code = code;
  }

  public Integer getCode() {
    return code;
  }
}
