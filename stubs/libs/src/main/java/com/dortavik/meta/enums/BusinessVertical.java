// Stand-in for the meta-store library: business verticals (only used as a path variable type).
package com.dortavik.meta.enums;

public enum BusinessVertical {
  ZOOM,
  PRIME
}
