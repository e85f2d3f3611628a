/*
 * Three lane rate bases: standard, manual or negotiated, given as plain constants.
 */
package com.dortavik.cms.constants;

public enum LaneRateBasis {
  STANDARD,
  MANUAL,
  NEGOTIATED
}
