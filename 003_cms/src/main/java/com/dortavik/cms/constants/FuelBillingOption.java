/*
 * Four fuel billing options, given as plain constants with no labels.
 */
package com.dortavik.cms.constants;

public enum FuelBillingOption {
  FD_AC,
  AD_AC,
  SD_AC,
  MANUAL
}
