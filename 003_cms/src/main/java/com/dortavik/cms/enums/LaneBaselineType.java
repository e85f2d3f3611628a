/*
 * Declares ZOOM_CONSIGNOR as the only lane baseline type.
 */
package com.dortavik.cms.enums;

public enum LaneBaselineType {

  ZOOM_CONSIGNOR,
  ;

}
