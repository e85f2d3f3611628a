/*
 * Runs as a scheduled task that reads a JSON payload and a task id from the current UserContext
 * attributes. It parses the payload into a SnapshotRateRequestDTO and asks OuSnapshotUpdateService
 * to update snapshots for an OU addition in the DTO's business context.
 */
package com.dortavik.cms.service.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortavik.cms.service.OuSnapshotUpdateService;
import com.dortavik.finance.context.UserContext;
import com.dortavik.finance.enums.BusinessContext;
import com.dortavik.finance.response.Response;
import com.dortavik.finance.service.scheduleTask.ScheduleTaskHandler;
import com.dortavik.meta.dtos.SnapshotRateRequestDTO;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("ouSnapshotAdditionHandler")
public class OuSnapshotAdditionHandler implements ScheduleTaskHandler<Response> {

    private static final Logger log = LoggerFactory.getLogger(OuSnapshotAdditionHandler.class);

    @Autowired
    private OuSnapshotUpdateService ouSnapshotUpdateService;

    @Override
    public Response call() throws Exception {
        UserContext userContext = UserContext.current();
        Map<String, String> attributes = userContext.getAttributes();
        // If the payload is not valid JSON for the DTO, readValue throws and the task fails before
        // any snapshot update.
        String payload = attributes.get("payload");
        ObjectMapper objectMapper = new ObjectMapper();
        SnapshotRateRequestDTO snapshotRateRequestDTO =
            objectMapper.readValue(payload, SnapshotRateRequestDTO.class);
        log.info("Inside Ou Addition Handler with payload:" + payload);
        // BusinessContext.valueOf throws IllegalArgumentException unless businessType exactly
        // matches an enum constant name.
        ouSnapshotUpdateService.updateSnapshotForOuAddition(
            BusinessContext.valueOf(snapshotRateRequestDTO.getBusinessType()),
            snapshotRateRequestDTO.getOuCode(),
            attributes.get("taskId"));
        // An empty Response signals completion; any result comes from the service call's side
        // effects.
        return new Response();
    }
}
