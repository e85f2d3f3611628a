// Stand-in for the maker's finance library: envelope of an event sent to the zoom systems.
package com.dortavik.finance.zoom.dto;

import com.dortavik.finance.zoom.enums.ZoomEventType;

import lombok.Data;

@Data
public class EventPayload {

  private ZoomEventType eventType;
  /** The event body as JSON. */
  private String payload;
}
