// Stand-in for the ERP integration library: producers of ERP events (written from the callers).
package com.dortavik.erp.integration.utils;

public enum EventProducer {
  CMS
}
