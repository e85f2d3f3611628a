/*
 * Enumerates eight contact-role types with no fields; the trailing comma after the last constant
 * is legal Java.
 */
package com.dortavik.cms.constants;

public enum ClientSpocType {
  DORTAVIK_BD,
  DORTAVIK_RSM,
  CLIENT_FINANCE,
  CLIENT_OPERATIONS,
  DORTAVIK_BUSINESS,
  DORTAVIK_FINANCE,
  SERVICE_POC,
  SERVICE_SQUAD,
}
