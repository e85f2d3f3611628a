/*
 * Two contract types, letter of intent and contracted, with no extra data.
 */
package com.dortavik.cms.constants;

public enum ContractType {
  LOI,
  CONTRACTED
}
