// Stand-in for the maker's finance library: the business a request acts for (one per service type).
package com.dortavik.finance.enums;

public enum BusinessContext {
  ZOOM_CORPORATE,
  DORTAVIK_AIR,
  ZOOM_RETAIL,
  ZOOM_FRANCHISE,
  ZOOM_ECOMMERCE,
  RAAS_DEMAND,
  PRIME,
  GREEN,
  VYOM,
  COMMON_FOR_ALL
}
