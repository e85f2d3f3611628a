/*
 * Three choices for how a fuel surcharge is applied, with no extra data.
 */
package com.dortavik.cms.constants;

public enum FuelSurchargeApplicability {
  OVER_BASE_RATE,
  SEPERATE_LINE_ITEM,
  NOT_APPLICABLE
}
