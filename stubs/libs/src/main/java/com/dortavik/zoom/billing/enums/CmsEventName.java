// Stand-in for the zoom billing library: names of the events the service sends to zoom billing.
package com.dortavik.zoom.billing.enums;

public enum CmsEventName {
  CONTRACT_CUSTOM_FIELDS_UPDATE
}
