/*
 * Six trip types that combine adhoc, regular or spot freight with one-way or round trips.
 */
package com.dortavik.cms.constants;

public enum PrimeBillingTripType {
  ADHOC_ONE_WAY,
  ADHOC_ROUND_TRIP,
  ONE_WAY,
  ROUND_TRIP,
  SPOT_ONE_WAY,
  SPOT_ROUND_TRIP
}
