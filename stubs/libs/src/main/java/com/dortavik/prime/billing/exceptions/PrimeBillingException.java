// Stand-in for the prime billing library: its unchecked error with an optional error code.
package com.dortavik.prime.billing.exceptions;

import lombok.Getter;

@Getter
public class PrimeBillingException extends RuntimeException {
  private final Integer errorCode;

  public PrimeBillingException(String message) {
    this(null, message);
  }

  public PrimeBillingException(Integer errorCode, String message) {
    super(message);
    this.errorCode = errorCode;
  }
}
