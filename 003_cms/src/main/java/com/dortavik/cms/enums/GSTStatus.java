/*
 * Maps GST status text to constants and returns null for text it does not recognise.
 */
package com.dortavik.cms.enums;

public enum GSTStatus {
  APPLICABLE("applicable"),
  EXEMPTED("exempted"),
  NOT_REGISTERED("not registered");

  public String value;

  GSTStatus(String text) {
    this.value = text;
  }

  public static GSTStatus getGSTStatus(String status) {
    // Lowercasing lets "Exempted" or "APPLICABLE" still match, but a null status throws
    // NullPointerException here.
    String statusLowerCase = status.toLowerCase();
    if (GSTStatus.APPLICABLE.value.equals(statusLowerCase)) {
      return GSTStatus.APPLICABLE;
    } else if (GSTStatus.EXEMPTED.value.equals(statusLowerCase)) {
      return GSTStatus.EXEMPTED;
    } else if (GSTStatus.NOT_REGISTERED.value.equals(statusLowerCase)
        || statusLowerCase.equals("notregistered")) {
      // Accepts both "not registered" and "NotRegistered", since the input was lowercased first.
      return GSTStatus.NOT_REGISTERED;
    } else {
      return null;
    }
  }
}
