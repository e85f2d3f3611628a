/*
 * Serializable pair of an industry type and its content types, both held as plain strings.
 * contentTypes is a single string, so whatever format lists several types inside it is left to
 * callers.
 */
package com.dortavik.cms.pojo;

import java.io.Serializable;

public class IndustryType implements Serializable {
  private String type;
  private String contentTypes;

  public String getType() {
    return type;
  }

  public String getContentTypes() {
    return contentTypes;
  }

  public void setType(final String type) {
    this.type = type;
  }

  public void setContentTypes(final String contentTypes) {
    this.contentTypes = contentTypes;
  }
}
