/*
 * Enumerates six entity kinds: client, contract, route, lane, discount and micromarket.
 */
package com.dortavik.cms.enums;

public enum CMSEntityType {
  CLIENT,
  CONTRACT,
  ROUTE,
  LANE,
  DISCOUNT,
  MICROMARKET;
}
