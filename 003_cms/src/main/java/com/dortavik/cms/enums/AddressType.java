/*
 * Maps the two address kinds to one-letter codes read through getCode.
 */
package com.dortavik.cms.enums;

public enum AddressType {
  BILLING("B"),
  MAILING("M");

  String code;

  AddressType(String code){
    this.code = code;
  }

  public String getCode(){
    return this.code;
  }
}
