/*
 * Enum of three weight bases, each storing a display label that the constructor sets and getStr
 * returns.
 */
package com.dortavik.cms.constants;

public enum ChargeWeightBasis {
  ACTUAL("Actual"),
  VOLUMETRIC("Volumetric"),
  BOX("Box");

  private String str;

  ChargeWeightBasis(String str) {
    this.str = str;
  }

  public String getStr() {
    return str;
  }
}
