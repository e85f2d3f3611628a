/*
 * Pairs an event type with its payload, kept as one string.
 */
package com.dortavik.cms.dtos.event.zoom;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class EventPayload {
  private ZoomEventType eventType;
  private String payload;
}
