// Stand-in for the maker's finance library: event kinds sent to the zoom systems.
package com.dortavik.finance.zoom.enums;

public enum ZoomEventType {
  CMS_CLIENT_UPSERT
}
