// Stand-in for the ERP integration library: kinds of ERP event payload (written from the callers).
package com.dortavik.erp.integration.utils;

public enum EventPayload {
  CLIENT_INFO_PAYLOAD
}
