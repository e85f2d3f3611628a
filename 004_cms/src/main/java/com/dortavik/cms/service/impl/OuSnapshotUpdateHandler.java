/*
 * Runs as a scheduled task that reads a JSON payload and a task id from the current UserContext
 * attributes. It parses the payload into a CmsSnapshotDTO and passes it to
 * OuSnapshotUpdateService.updateSnapshot with the fixed tag "milestone".
 */
package com.dortavik.cms.service.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortavik.cms.service.OuSnapshotUpdateService;
import com.dortavik.finance.context.UserContext;
import com.dortavik.finance.response.Response;
import com.dortavik.finance.service.scheduleTask.ScheduleTaskHandler;
import com.dortavik.meta.dtos.CmsSnapshotDTO;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("ouSnapshotUpdateHandler")
public class OuSnapshotUpdateHandler implements ScheduleTaskHandler<Response> {

  private static final Logger log = LoggerFactory.getLogger(OuSnapshotUpdateHandler.class);

  @Autowired
  private OuSnapshotUpdateService ouSnapshotUpdateService;


  @Override
  public Response call() throws Exception {
    UserContext userContext = UserContext.current();
    Map<String, String> attributes = userContext.getAttributes();
    String payload = attributes.get("payload");
    // The payload is logged before parsing, so the raw text is recorded even when parsing fails.
    log.info("Inside Ou Snapshot Handler with payload:" + payload);
    ObjectMapper objectMapper = new ObjectMapper();
    CmsSnapshotDTO cmsSnapshotDTOS =
        objectMapper.readValue(payload, CmsSnapshotDTO.class);
    // The third argument is always the literal "milestone", whatever the payload contains.
    ouSnapshotUpdateService.updateSnapshot(
        cmsSnapshotDTOS, attributes.get("taskId"), "milestone");
    return new Response();
  }
}
