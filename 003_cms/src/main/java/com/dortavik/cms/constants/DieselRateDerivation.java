/*
 * Three ways a diesel rate can be derived, given as plain constants.
 */
package com.dortavik.cms.constants;

public enum DieselRateDerivation {
  SYSTEM_CALCULATED,
  MANUALLY,
  ENTER_MANUALLY
}
