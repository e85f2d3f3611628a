/*
 * Two client categories, each paired with a readable label through its constructor and exposed by
 * getStr.
 */
package com.dortavik.cms.constants;

public enum ClientCategory {
  TIME_SENSITIVE("Time sensitive"),
  PRODUCT_SENSITIVE("Product sensitive");
  
  private String str;
  
  ClientCategory(String str) {
    this.str = str;
  }
  
  public String getStr() {
    return str;
  }
}
