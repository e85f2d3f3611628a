// Stand-in for the meta-store library: diesel price sources (written from the callers).
package com.dortavik.meta.constants;

public enum DieselSource {
  IOCL("IOCL"),
  MY_PETROL_PRICE("My Petrol Price"),
  IOCL_IF_NOT_MY_PETROL_PRICE("IOCL if not My Petrol Price");

  private final String str;

  DieselSource(String str) {
    this.str = str;
  }

  public String getStr() {
    return str;
  }
}
