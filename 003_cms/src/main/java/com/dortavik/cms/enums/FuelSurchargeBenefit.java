/*
 * Gives each fuel surcharge benefit option a readable label, returned by getStr.
 */
package com.dortavik.cms.enums;

public enum FuelSurchargeBenefit {
  POS_NEG("Pass Both Positive & Negative FSC Benefit"),
  POSITIVE("Pass Only Positive FSC Benefit");

  private String str;
  FuelSurchargeBenefit(String str) {
    this.str = str;
  }

  public String getStr() {
    return this.str;
  }
}
