// Stand-in for the maker's finance library: error codes.
package com.dortavik.finance.enums;

public enum ResponseStatus {
  INTERNAL_ERROR(500);

  private final Integer errorCode;

  ResponseStatus(Integer errorCode) {
    this.errorCode = errorCode;
  }

  public Integer getErrorCode() {
    return errorCode;
  }
}
