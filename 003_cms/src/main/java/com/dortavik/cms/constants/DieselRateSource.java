/*
 * Three diesel-rate sources, including a combined fallback option, given as plain constants.
 */
package com.dortavik.cms.constants;

public enum DieselRateSource {
  IOCL,
  MY_PETROL_PRICE,
  IOCL_IF_NOT_MY_PETROL_PRICE
}
