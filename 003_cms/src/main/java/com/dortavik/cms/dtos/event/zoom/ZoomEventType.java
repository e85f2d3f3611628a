/*
 * Event types; the only constant marks a client upsert.
 */
package com.dortavik.cms.dtos.event.zoom;

public enum ZoomEventType {
  CMS_CLIENT_UPSERT
}
