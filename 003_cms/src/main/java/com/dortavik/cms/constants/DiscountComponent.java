/*
 * Ten charge components a discount can target; the enum holds no fields.
 */
package com.dortavik.cms.constants;

public enum DiscountComponent {
  BASE_FREIGHT,
  FUEL_SURCHARGE,
  FUEL_LINKAGE,
  PROCESSING_CHARGE,
  GREEN_TAX,
  APPOINTMENT_DELIVERY,
  HANDLING_CHARGES,
  FOD,
  ODA,
  CONSIGNMENT_LIABILITY;
}
