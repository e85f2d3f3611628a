/*
 * Three freight types with display labels, and a lookup by constant name that returns null when
 * nothing matches.
 */
package com.dortavik.cms.constants;

public enum FreightType {
  REGULAR("Regular"),
  AD_HOC("AdHoc"),
  SPOT("Spot");
  
  private String str;
  
  FreightType(String str) {
    this.str = str;
  }
  
  public String getStr() {
    return str;
  }

  /**
   * Compares against name(), not the label: "AD_HOC" returns AD_HOC but "AdHoc" returns null, so
   * callers must handle a null result.
   */
  public static FreightType getFreightType(String type){
    for(FreightType freightType : FreightType.values()){
      if(freightType.name().equals(type))
        return freightType;
    }
    return null;
  }
}
