// Stand-in for the meta-store library: the cft values allowed per zoom business (written from the callers).
package com.dortavik.meta.enums;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;

public enum BusinessCFTMap {
  ZOOM_CORPORATE(7),
  DORTAVIK_AIR(7),
  ZOOM_ECOMMERCE(7),
  ZOOM_RETAIL(6, 8, 10),
  ZOOM_FRANCHISE(6, 10);

  private final Collection<Integer> cft;

  BusinessCFTMap(Integer... cft) {
    this.cft = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(cft)));
  }

  public Collection<Integer> getCft() {
    return cft;
  }

  /** The constant named like the business context, or null for a business without one. */
  public static BusinessCFTMap getBusinessCFTMap(String businessContextName) {
    for (BusinessCFTMap each : values()) {
      if (each.name().equals(businessContextName)) {
        return each;
      }
    }
    return null;
  }
}
