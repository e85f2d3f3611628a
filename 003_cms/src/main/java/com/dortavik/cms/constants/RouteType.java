/*
 * Five route kinds: one way and round trip, each with an ad hoc form, plus ZOOM_ROUTE.
 */
package com.dortavik.cms.constants;

public enum RouteType {
  ONE_WAY,
  ROUND_TRIP,
  ONE_WAY_AD_HOC,
  ROUND_TRIP_AD_HOC,
  ZOOM_ROUTE;
}
