/*
 * Enumerates nine contract attribute values, which are plain constants with no labels or lookup
 * logic.
 */
package com.dortavik.cms.constants;

public enum ContractAttributeValue {
  NOT_APPLICABLE,
  MILEAGE_CLAUSE,
  COMPONENT_CLAUSE,
  DIFFERENT,
  SAME,
  APPLICABLE_MANUAL_INPUT_FOR_CUSTOM_CALCULATION,
  BILL_AS_SEPARATE_LINE_ITEM,
  UPDATE_EXISTING_BASE_RATE,
  CLIENT_ALIGNED_BASE_RATE_REVISION
}
