/*
 * Gives each GVW charge basis option a display label, returned by getStr.
 */
package com.dortavik.cms.enums;

public enum GVWChargeBasis {
  NOT_APPLICABLE("Not Applicable"),
  PER_TRIP("Per Trip"),
  PERCENTAGE("Percentage Basic Freight");

  private String str;

  GVWChargeBasis(String str) {
    this.str = str;
  }

  public String getStr() {
    return str;
  }
}
