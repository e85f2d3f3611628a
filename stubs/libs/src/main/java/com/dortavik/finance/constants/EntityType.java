// Stand-in for the maker's finance library: entity kinds that carry states and ledgers.
package com.dortavik.finance.constants;

public enum EntityType {
  CLIENT,
  CONTRACT,
  DISCOUNT,
  LANE,
  MICROMARKET,
  ROUTE
}
