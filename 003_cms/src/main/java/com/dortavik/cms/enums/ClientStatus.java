/*
 * Pairs each client status with a flag read by isUpdateAllowed: ACTIVE and REJECTED carry true,
 * while PENDING and INACTIVE carry false.
 */
package com.dortavik.cms.enums;

public enum ClientStatus {
  PENDING(false),
  ACTIVE(true),
  REJECTED(true),
  INACTIVE(false);

  private boolean updateAllowed;

  ClientStatus(boolean updateAllowed) {
    this.updateAllowed = updateAllowed;
  }

  public boolean isUpdateAllowed() {
    return updateAllowed;
  }

  public void setUpdateAllowed(boolean updateAllowed) {
    this.updateAllowed = updateAllowed;
  }
}
