/*
 * Receives snapshot-maintenance requests under /snapshot and forwards each one to
 * OuSnapshotUpdateService. Two endpoints carry a JSON body: a full snapshot update and an OU
 * addition rate request. One returns a stored payload by id, and two start parameterless jobs
 * (fixing rates and running tasks). Exceptions thrown by the service, including the declared
 * IOException and JsonProcessingException, propagate to Spring.
 */
package com.dortavik.cms.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.dortavik.cms.service.OuSnapshotUpdateService;
import com.dortavik.meta.dtos.CmsSnapshotDTO;
import com.dortavik.meta.dtos.SnapshotRateRequestDTO;

import io.swagger.annotations.ApiImplicitParam;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("/snapshot")
@RestController
public class OuSnapshotUpdateController {

  private static final Logger log = LoggerFactory.getLogger(OuSnapshotUpdateController.class);
  private static final String AUTHORIZATION_KEY = "Authorization";


  @Autowired
  private OuSnapshotUpdateService ouSnapshotUpdate;

  @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true,
      dataType = "string", paramType = "header")
  @RequestMapping(value = "/update", method = RequestMethod.POST)
  public void updateSnapshot(@RequestBody CmsSnapshotDTO cmsSnapshotDTO) throws IOException {
    ouSnapshotUpdate.handleSnapshotUpdate(cmsSnapshotDTO);
  }

  @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true,
      dataType = "string", paramType = "header")
  @RequestMapping(value = "/ou-addition", method = RequestMethod.POST)
  public void updateSnapshotForOuAddition(@RequestBody SnapshotRateRequestDTO rateRequestDto)
      throws JsonProcessingException {
    // The JsonProcessingException declared here comes from the service call and is not caught in
    // this method.
    ouSnapshotUpdate.handleOuAddition(rateRequestDto);
  }

  @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true,
      dataType = "string", paramType = "header")
  @RequestMapping(value = "/get-payload", method = RequestMethod.POST)
  public byte[] getSnapshotPayload(@RequestParam String id) throws IOException {
    return ouSnapshotUpdate.getSnapshotPayload(id);
  }

  @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true,
      dataType = "string", paramType = "header")
  @RequestMapping(value = "/fix-rates", method = RequestMethod.POST)
  public void fixRates() {
    ouSnapshotUpdate.fixRates();
  }

  @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true,
      dataType = "string", paramType = "header")
  @RequestMapping(value = "/run-tasks", method = RequestMethod.POST)
  public void runTasks() {
    ouSnapshotUpdate.runTasks();
  }

}
