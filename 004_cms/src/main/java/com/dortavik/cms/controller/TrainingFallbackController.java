/*
 * Reads and writes stored fallback responses keyed by FallbackResponseType, passing each request
 * straight to TrainingFallbackService. Listing returns what the service holds, a typed read
 * returns the payload for one type, and a POST hands an arbitrary JSON body to the service's
 * upsert for that type.
 */
package com.dortavik.cms.controller;

import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.entity.mongo.TrainingFallbackResponse;
import com.dortavik.cms.service.impl.TrainingFallbackService;
import com.dortavik.finance.response.Response;

import io.swagger.annotations.ApiImplicitParam;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/training/fallback")
public class TrainingFallbackController {

  private static final Logger log = LoggerFactory.getLogger(TrainingFallbackController.class);
  private static final String AUTHORIZATION_KEY = "Authorization";

  @Autowired
  private TrainingFallbackService trainingFallbackService;

  @RequestMapping(value = "", method = RequestMethod.GET)
  @ApiImplicitParam(
      name = AUTHORIZATION_KEY,
      value = "Authorization Key",
      required = true,
      dataType = "string",
      paramType = "header"
  )
  public Response<List<TrainingFallbackResponse>> get() {
    return new Response<>(trainingFallbackService.get());
  }

  /**
   * The path segment is converted to the enum by name, so an unknown value fails binding before
   * this method runs.
   */
  @RequestMapping(value = "/{type}", method = RequestMethod.GET)
  @ApiImplicitParam(
      name = AUTHORIZATION_KEY,
      value = "Authorization Key",
      required = true,
      dataType = "string",
      paramType = "header"
  )
  public Response<Object> getResponse(
      @PathVariable("type") TrainingFallbackResponse.FallbackResponseType type) {
    // The service type is fixed to one ServiceType constant's name here, so callers cannot choose
    // it; type.getClazz() gives the class the payload is read as, and the result is returned as
    // Object since that class varies with the type.
    return new Response<>(
        trainingFallbackService.getResponse(
            type,
            ServiceType.ZOOM_CORPORATE.name(),
            type.getClazz()
        ));
  }

  @RequestMapping(value = "/{type}", method = RequestMethod.POST)
  @ApiImplicitParam(
      name = AUTHORIZATION_KEY,
      value = "Authorization Key",
      required = true,
      dataType = "string",
      paramType = "header"
  )
  public Response<TrainingFallbackResponse> upsertResponse(
      @PathVariable("type") TrainingFallbackResponse.FallbackResponseType type,
      @RequestBody Object object) {
    // The body arrives as an untyped Object, so this controller applies no schema check and passes
    // whatever JSON was posted on with the type.
    return new Response<>(trainingFallbackService.upsertFallbackResponse(type, object));
  }

}
