/*
 * Two-valued enum separating trip-level charge bases from non-trip ones, carrying no extra data.
 */
package com.dortavik.cms.constants;

public enum ChargeBasisLevel {
  TRIP,
  NON_TRIP
}
