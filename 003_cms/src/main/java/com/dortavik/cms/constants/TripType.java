/*
 * Two trip kinds, each with a display label that getStr returns.
 */
package com.dortavik.cms.constants;

public enum TripType {
  ONE_WAY_TRIP("One Way Trip"), ROUND_TRIP("Round Trip");

  private String displayName;

  private TripType(String displayStr) {
    this.displayName = displayStr;
  }

  public String getStr() {
    return this.displayName;
  }

  /**
   * Matches the constant name case-sensitively, not the label. "Round Trip", an unknown string or
   * null yields null.
   */
  public static TripType getTripType(String type) {
    for (TripType tripType: TripType.values()) {
      if (tripType.name().equals(type)) {
        return tripType;
      }
    }
    return null;
  }
}
