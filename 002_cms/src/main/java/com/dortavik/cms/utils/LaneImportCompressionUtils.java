/*
 * Holds the column names read from each import row and the rule that decides whether a row is
 * express. It is static-only.
 */
package com.dortavik.cms.utils;

public final class LaneImportCompressionUtils {

  public static final String IMPORT_HEADER_ORIGIN_CITY = "origincity";
  public static final String IMPORT_HEADER_DESTINATION_CITY = "destinationcity";
  public static final String IMPORT_HEADER_LANE_RATE = "lanerate(inrs/kg)";
  public static final String IMPORT_HEADER_ZOOM_OR_EXPRESS = "zoom/express";
  private static final String ZOOM_EXPRESS_STRING = "Express";

  /**
   * The match is exact and case-sensitive, so "express" or a null value gives false.
   */
  public static Boolean isExpress(String zoomExpress) {
    return ZOOM_EXPRESS_STRING.equals(zoomExpress);
  }

  /**
   * Throws even when invoked reflectively.
   */
  private LaneImportCompressionUtils() {
    throw new UnsupportedOperationException(
        "This is a utility class and cannot be instantiated");
  }
}
