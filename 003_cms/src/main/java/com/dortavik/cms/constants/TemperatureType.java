/*
 * Temperature bands whose labels give their ranges. getStr returns the label, and OTHERS carries
 * no range.
 */
package com.dortavik.cms.constants;

public enum TemperatureType {
  FROZEN("Frozen : -22 to -18"),
  CHILLED("Chilled : 0 to 4"),
  FRESH("Fresh : 8 to 12"),
  AMBIENT("Ambient : 12 to 16"),
  OTHERS("Others");

  private String displayName;

  private TemperatureType(String displayName) {
    this.displayName = displayName;
  }

  public String getStr() {
    return this.displayName;
  }
}
