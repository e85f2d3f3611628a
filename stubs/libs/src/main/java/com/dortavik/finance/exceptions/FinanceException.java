// Stand-in for the maker's finance library: business error carrying an app error code (400 unless given).
package com.dortavik.finance.exceptions;

import lombok.Getter;

@Getter
public class FinanceException extends RuntimeException {

  private final Integer appErrorCode;
  private final String appErrorMessage;

  public FinanceException(String appErrorMessage) {
    this(400, appErrorMessage);
  }

  public FinanceException(Integer appErrorCode, String appErrorMessage) {
    super(appErrorMessage);
    this.appErrorCode = appErrorCode;
    this.appErrorMessage = appErrorMessage;
  }
}
