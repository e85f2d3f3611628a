/*
 * Enumerates service types, each pairing a display label from getStr with a lobCode string. Static
 * helpers group the types into FTL and PTL sets, and a fixed EnumSet names the three types allowed
 * for bulk VAS updates. VYOM, RAAS_DEMAND and COMMON_FOR_ALL fall in neither the FTL nor the PTL
 * group.
 */
package com.dortavik.cms.constants;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

public enum ServiceType {
  ZOOM_CORPORATE("Zoom Corporate", "20"),
  DORTAVIK_AIR("Dortavik Air", "20"),
  ZOOM_RETAIL("Zoom Retail", "20"),
  ZOOM_FRANCHISE("Zoom Franchise", "20"),
  ZOOM_ECOMMERCE("Zoom E-commerce", "20"),
  RAAS_DEMAND("Raas Demand", "42"),
  PRIME("Prime", "15"),
  GREEN("Green", "25"),
  VYOM("Vyom", "00"),
  COMMON_FOR_ALL("Common for all","10");

  private String str;
  /**
   * Not unique: five types share "20", so a lobCode alone cannot identify one type.
   */
  private String lobCode;

  ServiceType(String str, String lobCode) {
    this.str = str;
    this.lobCode = lobCode;
  }

  public String getLobCode() {
    return lobCode;
  }

  /**
   * Builds a new HashSet on each call, so callers may alter the result without affecting later
   * calls.
   */
  public static Set<ServiceType> getFTLServices() {
    return new HashSet<>(Arrays.asList(PRIME, GREEN));
  }

  public static Set<ServiceType> getPTLServices() {
    return new HashSet<>(Arrays.asList(ZOOM_CORPORATE, DORTAVIK_AIR, ZOOM_RETAIL, ZOOM_FRANCHISE, ZOOM_ECOMMERCE));
  }

  public static final Set<ServiceType> ALLOWED_SERVICE_TYPE_FOR_BULK_VAS_UPDATE = EnumSet.of(ZOOM_CORPORATE, ZOOM_RETAIL, ZOOM_FRANCHISE);

  public String getStr() {
    return str;
  }
}
