/*
 * Nine route statuses, each holding a readable label for display. The label set by the constructor
 * is returned unchanged by getStr. The enum offers no reverse lookup from label to constant.
 */
package com.dortavik.cms.constants;

public enum PrimeContractRouteStatus {
  NOT_SUBMITTED("Not Submitted"),
  PENDING_BD_OWNER("Pending - BD Owner"),
  PENDING_FINANCE_MANAGER("Pending - Finance Manager"),
  APPROVED("Approved"),
  REJECTED("Rejected"),
  ACTIVE("Active"),
  DISCARDED("Discarded"),
  EXPIRED("Expired"),
  PENDING_CONTRACT_APPROVAL("Pending Contract Approval");

  private String str;

  PrimeContractRouteStatus(String str) {
    this.str = str;
  }

  public String getStr() {
    return str;
  }
}
