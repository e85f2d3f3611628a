package com.dortavik.cms.enums;

/**
 * Progress of a client's credit verification.
 */
public enum CreditVerificationStatus {
  YET_TO_START
}
