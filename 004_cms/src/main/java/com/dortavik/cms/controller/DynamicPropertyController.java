/*
 * Exposes REST endpoints under /dynamic-property that create, read and deactivate dynamic
 * properties and set a per-client express flag, all by delegating to DynamicPropertyService. The
 * service type arrives either as a string inside the DTO or as a bound ServiceType enum, and it
 * reaches the service as the enum's name, or null when absent. Create and deactivate catch every
 * exception and answer with a Response holding null data, code 400 and the exception message. Get
 * and upsert let exceptions propagate.
 */
package com.dortavik.cms.controller;

import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.dtos.DynamicPropertyDTO;
import com.dortavik.cms.entity.mongo.DynamicProperty;
import com.dortavik.cms.enums.DynamicPropertyType;
import com.dortavik.cms.service.DynamicPropertyService;
import com.dortavik.finance.response.Response;

import io.swagger.annotations.ApiImplicitParam;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/dynamic-property")
public class DynamicPropertyController {

  private static final Logger log = LoggerFactory.getLogger(DynamicPropertyController.class);

  private static final String AUTHORIZATION_KEY = "Authorization";

  private static final String BUSINESS_HEADER_KEY = "Business";

  @Autowired
  private DynamicPropertyService dynamicPropertyService;

  @RequestMapping(value = "", method = RequestMethod.POST)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public Response<DynamicPropertyDTO> addProperty(@RequestBody
      DynamicPropertyDTO dynamicPropertyDTO) {
    // ServiceType.valueOf both checks and normalises the DTO string: it is case-sensitive, and an
    // unknown value throws IllegalArgumentException. Because this step runs before the try, that
    // error propagates instead of becoming the 400 Response built below.
    if (dynamicPropertyDTO.getServiceType() != null) {
      dynamicPropertyDTO.setServiceType(ServiceType.valueOf(dynamicPropertyDTO.getServiceType()).name());
    }
    try {
      return new Response<DynamicPropertyDTO>(
          dynamicPropertyService.create(dynamicPropertyDTO));
    } catch (Exception e) {
      // The full stack trace is logged, while the caller receives only e.getMessage() appended to
      // the failure text.
      log.error("Failed to create dynamic property, error: {}", ExceptionUtils.getFullStackTrace(e));
      return new Response<>(null, 400,
          "Failed to create dynamic property: " + e.getMessage());
    }
  }


  /**
   * Returns the DynamicProperty entity directly, without a Response wrapper. Key and serviceType
   * are optional, and a missing service type is passed on as null.
   */
  @RequestMapping(value = "", method = RequestMethod.GET)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public DynamicProperty getProperty(@RequestParam DynamicPropertyType type,
      @RequestParam(value = "key", required = false) String key,
      @RequestParam(value = "serviceType", required = false) ServiceType serviceType) {

    return dynamicPropertyService.getProperty(type, key, serviceType != null ? serviceType.name() : null);
  }

  @RequestMapping(value = "/{type}/deactivate", method = RequestMethod.POST)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public Response<DynamicPropertyDTO> deactivateProperty(@PathVariable(name = "type") DynamicPropertyType propertyType,
      @RequestParam(value = "key", required = false) String key,
      @RequestParam(value = "serviceType", required = false) ServiceType serviceType) {
    try {
      // The property type comes from the path, while key and serviceType are optional query
      // parameters; the service type is passed as its name, or null.
      return new Response<DynamicPropertyDTO>(dynamicPropertyService.deactivate(propertyType, key, serviceType != null ? serviceType.name() : null));
    } catch (Exception e) {
      log.warn("Failed to deactivate dynamic property, error: {}", ExceptionUtils.getFullStackTrace(e));
      return new Response<>(null, 400,
          "Failed to deactivate dynamic property: " + e.getMessage());
    }

  }

  /**
   * Both query parameters are required. Unlike the other endpoints, this one passes the
   * ServiceType enum itself rather than its name, returns no body and does not catch exceptions.
   */
  @RequestMapping(value = "/express/{client}", method = RequestMethod.PUT)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public void upsertProperty(@PathVariable("client") String clientCode,
      @RequestParam("serviceType") ServiceType serviceType,
                                               @RequestParam("value") Boolean value) {
    dynamicPropertyService.upsertExpressEnabled(clientCode, serviceType, value);

  }

}
