/*
 * Handles LANE_IMPORT records. After construction it registers itself with the base consumer. For
 * each record it parses the JSON into ZoomLaneEventData and sets the initiating user on the
 * UserContext. It then has the lane import service consume the event, updates the import count
 * with the result, and clears the context.
 */
package com.dortavik.cms.event.consume.consumerhandler;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortavik.cms.event.consume.BaseEventConsumer;
import com.dortavik.cms.event.consume.ConsumerHandler;
import com.dortavik.cms.exceptions.CMSException;
import com.dortavik.cms.pojo.ZoomLaneEventData;
import com.dortavik.cms.service.LaneImportService;
import com.dortavik.finance.context.UserContext;

import java.io.IOException;

import javax.annotation.PostConstruct;

import lombok.AllArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class ZoomLaneInternalEventHandler implements ConsumerHandler {

  private static final Logger log = LoggerFactory.getLogger(ZoomLaneInternalEventHandler.class);

  private final ObjectMapper objectMapper;
  private final LaneImportService laneImportService;
  private final BaseEventConsumer baseEventConsumer;

  @PostConstruct
  private void init() {
    // This key must match the payload-type header value exactly, or records never reach this
    // handler.
    baseEventConsumer.register(this, "LANE_IMPORT");
  }

  @Override
  public void handle(String payload, int partition) {
    ZoomLaneEventData data;
    if (payload == null) {
      // Null or unparseable payloads throw CMSException, which the base consumer's listener logs
      // and swallows; the parse cause is logged here because the thrown exception does not carry
      // it.
      throw new CMSException("Invalid payload");
    }
    try {
      data = objectMapper.readValue(payload, ZoomLaneEventData.class);
    } catch (IOException e) {
      log.warn("Could not parse payload to object {}. Error - {}", payload, e);
      throw new CMSException("Could not parse payload");
    }

    // Set before the service calls, so they run on behalf of the user who started the import.
    UserContext.current().setUserId(data.getInitiatedByUserId());
    UserContext.current().setUsername(data.getInitiatedByUsername());

    try {
      boolean consumed = laneImportService.consumeInternalEvent(data, partition);

      // The count update receives the consume outcome and runs only if consumeInternalEvent
      // returns normally.
      laneImportService.updateImportCount(data, consumed);
    } finally {
      // Cleared in finally, even on failure, so this user does not stay in the context for later
      // records.
      UserContext.clear();
    }
  }
}
