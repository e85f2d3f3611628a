/*
 * Four commodity types, each holding a display label returned by getStr; ICE_CREAM's label
 * contains a space.
 */
package com.dortavik.cms.constants;

public enum CommodityType {
  CHEESE("Cheese"),
  APPLE("Apple"),
  CHOCOLATE("Chocolate"),
  ICE_CREAM("Ice Cream");

  private String str;

  CommodityType(String str) {
    this.str = str;
  }

  public String getStr() {
    return str;
  }
}
