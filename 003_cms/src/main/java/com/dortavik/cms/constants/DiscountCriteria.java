/*
 * Two discount criteria, each with a display label and a two-letter abbreviation;
 * getDiscountCriteria maps a label back to its constant and throws CMSException otherwise.
 */
package com.dortavik.cms.constants;

import com.dortavik.cms.exceptions.CMSException;

public enum DiscountCriteria {
  TOTAL_FREIGHT("Total Freight", "TF"),
  COMPONENT_SPECIFIC("Component Specific", "CF");

  private String str;
  private String abbreviation;

  DiscountCriteria(String str,String abbreviation) {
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
   * Matches on the label, not the enum name, and is case-sensitive: "Total Freight" gives
   * TOTAL_FREIGHT, while "TOTAL_FREIGHT" throws. A null argument also reaches the throw because
   * equals(null) is false.
   */
  public static DiscountCriteria getDiscountCriteria(String criteria){
    for(DiscountCriteria discountCriteria : values()){
      if(discountCriteria.getStr().equals(criteria)){
        return discountCriteria;
      }
    }
    throw new CMSException("Discount criteria = "+criteria+" is invalid.");
  }
}
