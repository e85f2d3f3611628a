package com.dortavik.cms.enums;

/**
 * How a client's credit is verified.
 */
public enum CreditVerificationMedium {
  YET_TO_START
}
