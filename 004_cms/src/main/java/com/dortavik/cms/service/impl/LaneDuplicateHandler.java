/*
 * Scheduled-task handler, registered as bean "laneDuplicationHandler", that copies lanes from one
 * contract to another. call reads the JSON "payload" attribute of the current UserContext and
 * parses it with Jackson into a LaneDuplicateDTO holding the source and target contracts. It then
 * logs both contracts and hands the DTO to ZoomLaneDuplicationService, returning an empty
 * Response.
 */
package com.dortavik.cms.service.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortavik.cms.dtos.LaneDuplicateDTO;
import com.dortavik.cms.service.ZoomLaneDuplicationService;
import com.dortavik.finance.context.UserContext;
import com.dortavik.finance.response.Response;
import com.dortavik.finance.service.scheduleTask.ScheduleTaskHandler;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("laneDuplicationHandler")
public class LaneDuplicateHandler implements ScheduleTaskHandler<Response> {

  private static final Logger log = LoggerFactory.getLogger(LaneDuplicateHandler.class);

  @Autowired
  private ObjectMapper objectMapper;

  @Autowired
  private ZoomLaneDuplicationService zoomLaneService;

  @Override
  public Response call() throws Exception {
    final UserContext userContext = UserContext.current();
    Map<String, String> attributes = userContext.getAttributes();
    String payload = attributes.get("payload");
    // Malformed JSON or a missing payload throws out of call before anything is logged or copied.
    LaneDuplicateDTO duplicateDTO = objectMapper.readValue(payload, LaneDuplicateDTO.class);

    log.info("Initiating task to copy lanes from {} to {}", duplicateDTO.getFromContract(),
        duplicateDTO.getToContract());
    zoomLaneService.duplicateLanes(duplicateDTO);

    return new Response();
  }
}
