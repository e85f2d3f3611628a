/*
 * Lists lane statuses, each paired with a display label returned by getStr. The BD owner and
 * finance manager pending stages are declared ahead of PENDING_APPROVAL, so their ordinals are
 * lower.
 */
package com.dortavik.cms.constants;

public enum ZoomLaneStatus {
  REJECTED("Rejected"),
  NOT_SUBMITTED("Not Submitted"),
  PENDING_BD_OWNER("Pending BD Owner"),
  PENDING_FINANCE_MANAGER("Pending Finance Manager"),
  PENDING_APPROVAL("Pending Approval"),
  APPROVED("Approved"),
  ACTIVE("Active"),
  DISCARDED("Discarded"),
  EXPIRED("Expired");

  private String str;

  ZoomLaneStatus(String str) {
    this.str = str;
  }

  public String getStr() {
    return str;
  }
}
