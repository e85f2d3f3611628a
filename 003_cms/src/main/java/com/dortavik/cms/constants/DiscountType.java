/*
 * Two discount types, each with a display label and a two-letter abbreviation, plus a lookup that
 * turns a label into its constant.
 */
package com.dortavik.cms.constants;

import com.dortavik.cms.exceptions.CMSException;

public enum DiscountType {
  ABSOLUTE("Absolute", "AB"),
  PERCENTAGE("Percentage", "PE");

  private String str;
  private String abbreviation;

  DiscountType(String str, String abbreviation) {
    this.str = str;
    this.abbreviation = abbreviation;
  }

  public String getStr() {
    return str;
  }

  public String getAbbreviation() {
    return abbreviation;
  }

  /**
   * Compares against getStr exactly: "Percentage" returns PERCENTAGE, but "PERCENTAGE" or null
   * ends in CMSException.
   */
  public static DiscountType getDiscountType(String type){
    for(DiscountType discountType : values()){
      if(discountType.getStr().equals(type))
        return discountType;
    }
    throw new CMSException("Discount type = "+type+" is invalid.");
  }
}
