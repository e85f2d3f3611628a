/*
 * Lists contract states, each paired with a readable label that getStr returns.
 */
package com.dortavik.cms.constants;

public enum ContractStatus {

  /**
   * Unlike the others, DRAFTED's label repeats its constant name in capitals.
   */
  DRAFTED("DRAFTED"),
  PENDING_BD_OWNER("Pending - BD Owner"),
  PENDING_FINANCE_MANAGER("Pending - Finance Manager"),
  APPROVED("Approved"),
  REJECTED("Rejected"),
  ACTIVE("Active"),
  DISCARDED("Discarded"),
  EXPIRED("Expired"),
  ;

  private String value;

  ContractStatus(String value) {
    this.value = value;
  }

  /**
   * Returns the label rather than name(): PENDING_BD_OWNER gives "Pending - BD Owner".
   */
  public String getStr() {
    return value;
  }
}
