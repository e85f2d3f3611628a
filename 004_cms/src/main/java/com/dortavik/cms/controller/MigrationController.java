/*
 * Offers one-off data migrations under /migration, each a GET restricted to the
 * ROLE_COMPASS_DEV_ACTION authority. Each endpoint simply triggers a MigrationService method. The
 * two diesel-source endpoints return the service's string. The CN movement type endpoint returns a
 * fixed message.
 */
package com.dortavik.cms.controller;

import com.dortavik.cms.service.MigrationService;
import com.dortavik.finance.response.Response;

import io.swagger.annotations.ApiImplicitParam;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/migration")
public class MigrationController {

  private static final Logger log = LoggerFactory.getLogger(MigrationController.class);
  private static final String AUTHORIZATION_KEY = "Authorization";

  @Autowired
  MigrationService migrationService;

  /**
   * A GET triggers a data change here, so a repeated call reruns the migration.
   */
  @PreAuthorize("hasAuthority('ROLE_COMPASS_DEV_ACTION')")
  @ApiImplicitParam(name = AUTHORIZATION_KEY,
      value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  @RequestMapping(value = "/diesel-source/contract", method = RequestMethod.GET)
  public Response<String> migrateDieselSourceInContracts() {
    // The response text is whatever string the service produces, passed through unmodified.
    String result = migrationService.migrateDieselSourceInContracts();
    return new Response<>(result);
  }

  @PreAuthorize("hasAuthority('ROLE_COMPASS_DEV_ACTION')")
  @ApiImplicitParam(name = AUTHORIZATION_KEY,
      value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  @RequestMapping(value = "/diesel-source/prime-route", method = RequestMethod.GET)
  public Response<String> migrateDieselSourceInPrimeContractRoutes() {
    String result = migrationService.migrateDieselSourceInPrimeContractRoutes();
    return new Response<>(result);
  }

  @PreAuthorize("hasAuthority('ROLE_COMPASS_DEV_ACTION')")
  @ApiImplicitParam(name = AUTHORIZATION_KEY,
      value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  @RequestMapping(value = "/cn-movement-type/contract", method = RequestMethod.GET)
  public Response<String> addCnMovementTypeInCorporateContracts() {
    // The service call returns nothing. The fixed text below is sent only when the call completes
    // without throwing; an exception propagates instead of producing this message.
    migrationService.addCnMovementTypeInCorporateContracts();
    return new Response<>("Done Successfully");
  }
}
