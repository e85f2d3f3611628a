package com.dortavik.cms.constants;

/**
 * Lifecycle statuses of a discount; the name is the state code the approval ledger uses.
 */
public enum DiscountStatus {
  NOT_SUBMITTED,
  REJECTED,
  APPROVED,
  ACTIVE,
  EXPIRED
}
