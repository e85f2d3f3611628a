// Stand-in for the prime billing library: freight charge bases of a prime route, by display label.
package com.dortavik.prime.billing.enums;

public enum ChargeBasis {
  PER_TRIP("Per Trip"),
  HIGHER_OF_WEIGHT_OR_VEHICLE_CAPACITY("Higher of Weight or Vehicle Capacity");

  private final String str;

  ChargeBasis(String str) {
    this.str = str;
  }

  public String getStr() {
    return str;
  }
}
