/*
 * Two fuel surcharge types, component and mileage, given as plain constants.
 */
package com.dortavik.cms.constants;

public enum FuelSurchargeType {
  COMPONENT,
  MILEAGE
}
