/*
 * Exposes endpoints under /imports that start file imports, serve sample and log files, page
 * through import logs, download OU lanes, interrupt imports and run lane imports, delegating to
 * ImportJobService, LaneImportService and OuService. The Business header is bound to a ServiceType
 * enum wherever it is declared. The paged endpoints take a 1-based page number, allow a page size
 * of at most 100 and pass a 0-based page to the service. Only importEntity writes the business
 * context into UserContext before delegating.
 */
package com.dortavik.cms.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.exceptions.CMSException;
import com.dortavik.cms.service.LaneImportService;
import com.dortavik.cms.service.OuService;
import com.dortavik.finance.context.UserContext;
import com.dortavik.finance.entity.mongo.ImportLog;
import com.dortavik.finance.enums.BusinessContext;
import com.dortavik.finance.enums.ImportType;
import com.dortavik.finance.response.PaginatedResponse;
import com.dortavik.finance.response.Response;
import com.dortavik.finance.service.imports.ImportJobService;

import io.swagger.annotations.ApiImplicitParam;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/imports")
public class ImportController {

  private static final Logger log = LoggerFactory.getLogger(ImportController.class);

  private static final String AUTHORIZATION_KEY = "Authorization";
  /**
   * Name of the request header that is bound to ServiceType on the endpoints that declare it.
   */
  private static final String BUSINESS_HEADER_KEY = "Business";

  @Autowired
  private ImportJobService importJobService;

  @Autowired
  private LaneImportService laneImportService;

  @Autowired
  private OuService ouService;

  @RequestMapping(value = "", method = RequestMethod.POST)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public Response<ImportLog> importEntity(
      @RequestHeader(name = BUSINESS_HEADER_KEY) ServiceType serviceType,
      @RequestParam(name = "file") MultipartFile file,
      @RequestParam(name = "importtype") ImportType importType,
      @RequestParam(name = "additionalparam", required = false) String additionalParam) {
    // The header's ServiceType is mapped to a BusinessContext by constant name, so the service
    // type needs a BusinessContext constant with the same name, or valueOf throws
    // IllegalArgumentException. The context is stored on UserContext.current() before
    // executeImport runs.
    UserContext.current().setBusinessContext(BusinessContext.valueOf(serviceType.name()));
    log.info("User Context when I enter: {}", (UserContext.current() != null ? UserContext.current().toString() : "null"));
    return new Response<>(importJobService.executeImport(file, importType, additionalParam));
  }

  @RequestMapping(value = "/sample", method = RequestMethod.GET)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public ResponseEntity<byte[]> getSample(
      @RequestParam(value = "importtype") ImportType importType) throws IOException {
    // The service builds the whole ResponseEntity, including headers and bytes, and it is returned
    // unchanged.
    return importJobService.getSample(importType);
  }

  @RequestMapping(value = "/files", method = RequestMethod.GET)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public ResponseEntity<byte[]> getImportLogFile(@RequestParam(value = "key") String key) {
    // The log file is looked up by the raw key and the service's ResponseEntity is returned as is.
    return importJobService.getImportLogFile(key);
  }

  @RequestMapping(value = "/importlogs", method = RequestMethod.GET)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public PaginatedResponse<ImportLog> getImportLogs(
      @RequestParam(value = "importtype") List<ImportType> importType,
      @RequestParam(value = "additionalparam", required = false) String additionalParam,
      @RequestParam(value = "from", required = false) Long from,
      @RequestParam(value = "to", required = false) Long to,
      @RequestParam(value = "page", required = false, defaultValue = "1") int page,
      @RequestParam(value = "size", required = false, defaultValue = "10") int size) {
    // With the defaults, page=1 and size=10 reach the service as page 0 and size 10. A page of 0
    // or a size of 101 is rejected with CMSException before any query runs.
    if (size > 100) throw new CMSException("Max page size can be 100");
    if (page < 1) throw new CMSException("Page number cannot be less than 1");
    return importJobService.getImportLogs(importType, additionalParam, from, to, page - 1, size);
  }

  @RequestMapping(value = "/ou/download", method = RequestMethod.GET)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public void get(
      @RequestHeader(name = BUSINESS_HEADER_KEY) ServiceType serviceType,
      @RequestParam(name = "code") String ou) throws IOException {
    // Returns no body; whatever output the download produces comes from ouService.downloadLanes,
    // which receives the OU code and the header's service type.
    ouService.downloadLanes(ou, serviceType);
  }

  @RequestMapping(value = "/interrupt", method = RequestMethod.PUT)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public Response<ImportLog> interruptImport(@RequestHeader(name = BUSINESS_HEADER_KEY) ServiceType serviceType,
                                             @RequestParam(name = "importid") String importId) {
    // The Business header is required and must parse as a ServiceType, but only importId is passed
    // to the service.
    return new Response<>(importJobService.interruptImport(importId));
  }

  @RequestMapping(value = "/lane", method = RequestMethod.POST)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  public Response<ImportLog> importLanes(
      @RequestHeader(name = BUSINESS_HEADER_KEY) ServiceType serviceType,
      @RequestParam(name = "file") MultipartFile file,
      @RequestParam(name = "importtype") ImportType importType,
      @RequestParam(name = "additionalparam") String additionalParam) throws JsonProcessingException {
    // Unlike importEntity, additionalparam is required here, and the service type is passed to
    // handleLaneImport as an argument instead of being written to UserContext.
    return new Response<>(
        laneImportService.handleLaneImport(file, importType, serviceType, additionalParam));
  }

  @RequestMapping(value = "/fetch/user-agnostic", method = RequestMethod.GET)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  @PreAuthorize("hasAnyRole('ROLE_ZOOM_LANE_VIEW', 'ROLE_ZOOM_CONSIGNOR_LANE_VIEW')")
  public PaginatedResponse<ImportLog> getImportLogs(
      @RequestParam(value = "additionalParam") String additionalParam,
      @RequestParam(value = "from", required = false) Long from,
      @RequestParam(value = "to", required = false) Long to,
      @RequestParam(value = "page", required = false, defaultValue = "1") int page,
      @RequestParam(value = "size", required = false, defaultValue = "10") int size) {
    if (size > 100) throw new CMSException("Max page size can be 100");
    if (page < 1) throw new CMSException("Page number cannot be less than 1");
    // The 1-based page is turned into a 0-based page here as well, so filterLaneImports receives
    // page - 1.
    return laneImportService.filterLaneImports(additionalParam, from, to, page - 1, size);
  }


}
