/*
 * Enumerates four billing-cycle values, with no fields or behaviour beyond their names.
 */
package com.dortavik.cms.constants;

public enum BillingCycle {
  ONGOING,
  WEEKLY,
  FORTNIGHTLY,
  MONTHLY
}
