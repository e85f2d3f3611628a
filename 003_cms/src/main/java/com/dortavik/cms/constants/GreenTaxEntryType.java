/*
 * Two green-tax entry types, loaded and unloaded, each carrying a display label from getStr.
 */
package com.dortavik.cms.constants;

public enum GreenTaxEntryType {
  LOADED("Loaded"),
  UNLOADED("Unloaded");

  private String str;

  GreenTaxEntryType(String str) {
    this.str = str;
  }

  public String getStr() {
    return str;
  }
}
