/*
 * Enum pairing each constant with its string key, returned by getName.
 */
package com.dortavik.cms.utils;

public enum StringConstants {
  PAYLOAD_TYPE_HEADER_KEY("payload_type");

  private String name;

  StringConstants(String name) {
    this.name = name;
  }

  public String getName() {
    return this.name;
  }
}
