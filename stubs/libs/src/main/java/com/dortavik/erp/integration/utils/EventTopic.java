// Stand-in for the ERP integration library: Kafka topics of the ERP integration (written from the callers).
package com.dortavik.erp.integration.utils;

public enum EventTopic {
  ERP_INFO_UPDATE
}
