/*
 * Scheduled-task handler, registered as bean "laneImportHandler", that takes the "payload"
 * attribute from the current UserContext. It passes that string unparsed to LaneImportService,
 * which creates Zoom lanes in batches. call returns an empty Response, and any runtime exception
 * from the service propagates.
 */
package com.dortavik.cms.service.impl;

import com.dortavik.cms.service.LaneImportService;
import com.dortavik.finance.context.UserContext;
import com.dortavik.finance.response.Response;
import com.dortavik.finance.service.scheduleTask.ScheduleTaskHandler;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("laneImportHandler")
public class LaneImportTaskHandler implements ScheduleTaskHandler<Response> {

  private static final Logger log = LoggerFactory.getLogger(LaneImportTaskHandler.class);

  @Autowired
  private LaneImportService importService;

  @Override
  public Response call() {
    final UserContext userContext = UserContext.current();
    Map<String, String> attributes = userContext.getAttributes();
    String payload = attributes.get("payload");
    // How the payload is read, including a null one, is left to the import service.
    importService.createZoomLanesInBatches(payload);
    return new Response();
  }
}
