// Stand-in for the maker's finance library: direction of a consignment.
package com.dortavik.finance.zoom.enums;

public enum CNMovementType {
  FORWARD,
  RETURN
}
