/*
 * Defines a closed set of six import kinds as enum constants.
 */
package com.dortavik.cms.constants;

public enum ImportType {
  CLIENT_ADDRESS,
  CLIENT_ADDRESS_LOCAL,
  CONTRACT_ROUTE_ONE_WAY,
  CONTRACT_ROUTE_ROUND_TRIP,
  ZOOM_CLIENT,
  ZOOM_CLIENT_ADDRESS,
  ;
}
