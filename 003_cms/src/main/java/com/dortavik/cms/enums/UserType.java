/*
 * Enumerates four user types: BD, CFO, FINANCE_MANAGER and FINANCE_VP.
 */
package com.dortavik.cms.enums;

public enum UserType {
  BD,CFO,FINANCE_MANAGER,FINANCE_VP
}
