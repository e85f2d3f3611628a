/*
 * Serves GET /entitydefinitions by binding the servicetype and entitytype query parameters to
 * enums and returning the service's EntityDefinition directly, without a Response wrapper.
 */
package com.dortavik.cms.controller;

import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.entity.mongo.definition.EntityDefinition;
import com.dortavik.cms.service.EntityDefinitionService;
import com.dortavik.finance.constants.EntityType;

import io.swagger.annotations.ApiImplicitParam;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/entitydefinitions")
public class EntityDefinitionController {

  private static final String AUTHORIZATION_KEY = "Authorization";

  @Autowired
  private EntityDefinitionService entityDefinitionService;

  /**
   * Both parameters are required. A value that matches no enum constant fails at binding, so the
   * service is never called with an unknown type.
   */
  @RequestMapping(value = "", method = RequestMethod.GET)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public EntityDefinition getEntityDefinition(@RequestParam("servicetype") ServiceType serviceType,
      @RequestParam("entitytype") EntityType entityType) {
    return entityDefinitionService.getEntityDefinition(serviceType, entityType);
  }

}
