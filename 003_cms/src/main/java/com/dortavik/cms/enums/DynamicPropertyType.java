/*
 * Enumerates seven named property keys, with no attached data or behaviour.
 */
package com.dortavik.cms.enums;

public enum DynamicPropertyType {
  ODA_3_TO_7_DISABLED_CLIENTS,
  EXPRESS_ENABLED,
  LANE_COMPRESSION_ACTIVE,
  ZOOM_SERVICE_DISABLED_TIMESTAMP,
  RETAIL_SPOT_CFT,
  ZONAL_LANE_ACTIVE,
  ZONAL_LANE_FALLBACK_TIMESTAMP
}
