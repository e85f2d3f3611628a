/*
 * Manages micro-markets under /micromarket: filtered search, create, read, update, delete, status
 * changes, overlap lookup and export. Every endpoint is gated by a Spring Security authority
 * check, which runs before the method body. Most endpoints also read the Business header, convert
 * it to a ServiceType, and pass it to MicroMarketService alongside the request data. Status
 * changes go through one service method, changeStatus, in two forms: /submit always targets
 * PENDING_FINANCE_MANAGER, while /changestatus accepts any target status.
 */
package com.dortavik.cms.controller;

import com.dortavik.cms.constants.PrimeContractRouteStatus;
import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.dtos.MicroMarketDTO;
import com.dortavik.cms.dtos.MicroMarketFilterDTO;
import com.dortavik.cms.service.MicroMarketService;
import com.dortavik.finance.response.PaginatedResponse;
import com.dortavik.finance.response.Response;
import com.dortavik.invoicing.dtos.FileDTO;

import io.swagger.annotations.ApiImplicitParam;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/micromarket")
public class MicroMarketController {

  private static final Logger log = LoggerFactory
      .getLogger(MicroMarketController.class);

  private static final String AUTHORIZATION_KEY = "Authorization";

  /**
   * Name of the request header whose value Spring converts into a ServiceType enum. A value that
   * matches no constant fails conversion, and the request is rejected before the method body runs.
   */
  private static final String BUSINESS_HEADER_KEY = "Business";

  @Autowired
  private MicroMarketService microMarketService;

  /**
   * Paging is 1-based. The page and size defaults apply only when the parameters are absent from
   * the request.
   */
  @PreAuthorize("hasAuthority('ROLE_ZOOM_MICROMARKET_VIEW')")
  @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  @RequestMapping(value = "/search", method = RequestMethod.POST)
  public PaginatedResponse<MicroMarketDTO> searchMicroMarketsByFilters(
      @RequestBody MicroMarketFilterDTO microMarketFilterDTO,
      @RequestParam(value = "page", defaultValue = "1") Integer pageNumber,
      @RequestParam(value = "size", defaultValue = "5") Integer pageSize,
      @RequestHeader(name = BUSINESS_HEADER_KEY) ServiceType serviceType) throws IOException {
    // Any page below 1 becomes 1, so page=0 and page=-3 both fetch the first page.
    pageNumber = pageNumber < 1 ? 1 : pageNumber;
    // An out-of-range size resets to the default of 5 rather than clamping to the nearest bound.
    // For example, size=150 gives 5 (not 100), size=0 gives 5, and size=100 stays 100.
    pageSize = pageSize < 1 || pageSize > 100 ? 5 : pageSize;
    return microMarketService
        .getMicroMarketsByFilters(microMarketFilterDTO, serviceType, pageNumber, pageSize);
  }

  @PreAuthorize("hasAuthority('ROLE_ZOOM_MICROMARKET_MAKER')")
  @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  @RequestMapping(value = "", method = RequestMethod.POST)
  public Response<MicroMarketDTO> create(@RequestBody MicroMarketDTO microMarketDTO,
      @RequestHeader(name = BUSINESS_HEADER_KEY) ServiceType serviceType) {
    return new Response<MicroMarketDTO>(microMarketService.create(microMarketDTO, serviceType));
  }

  @PreAuthorize("hasAuthority('ROLE_ZOOM_MICROMARKET_VIEW')")
  @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  @RequestMapping(value = "/{code}", method = RequestMethod.GET)
  public Response<MicroMarketDTO> get(@PathVariable(name = "code") String code) {
    return new Response<MicroMarketDTO>(microMarketService.getByCode(code));
  }

  @PreAuthorize("hasAuthority('ROLE_ZOOM_MICROMARKET_EDIT')")
  @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  @RequestMapping(value = "/{code}", method = RequestMethod.PUT)
  public Response<MicroMarketDTO> update(
      @PathVariable(name = "code") String code,
      @RequestBody MicroMarketDTO microMarketDTO,
      @RequestHeader(name = BUSINESS_HEADER_KEY) ServiceType serviceType) {
    return new Response<MicroMarketDTO>(microMarketService
        .update(code, microMarketDTO, serviceType));
  }

  @PreAuthorize("hasAuthority('ROLE_ZOOM_MICROMARKET_EDIT')")
  @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  @RequestMapping(value = "/{code}", method = RequestMethod.DELETE)
  public Response<String> delete(@PathVariable(name = "code") String code,
      @RequestHeader(name = BUSINESS_HEADER_KEY) ServiceType serviceType) {
    return new Response<String>(microMarketService.delete(code, serviceType));
  }

  /**
   * Either EDIT or MAKER authority is enough here. The target status is always
   * PENDING_FINANCE_MANAGER, whatever the markets' current state. The codes parameter binds from a
   * comma-separated value or from repeated codes parameters.
   */
  @PreAuthorize("hasAnyAuthority('ROLE_ZOOM_MICROMARKET_EDIT','ROLE_ZOOM_MICROMARKET_MAKER')")
  @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  @RequestMapping(value = "/submit", method = RequestMethod.PUT)
  public Response<List> approvePrimeContractRoutesById(
      @RequestParam("codes") List<String> codes) {
    return new Response<List>(microMarketService
        .changeStatus(codes, PrimeContractRouteStatus.PENDING_FINANCE_MANAGER));
  }

  /**
   * Shares a name with the /submit handler but is a separate overload, routed by its own path. The
   * target status comes from the tostatus parameter, which must match a PrimeContractRouteStatus
   * constant, and changing state requires the dedicated CHANGE_STATE authority.
   */
  @PreAuthorize("hasAuthority('ROLE_ZOOM_MICROMARKET_CHANGE_STATE')")
  @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  @RequestMapping(value = "/changestatus", method = RequestMethod.PUT)
  public Response<List> approvePrimeContractRoutesById(
      @RequestParam("codes") List<String> codes,
      @RequestParam("tostatus") PrimeContractRouteStatus toStatus) {
    return new Response<List>(microMarketService
        .changeStatus(codes, toStatus));
  }


  @PreAuthorize("hasAuthority('ROLE_ZOOM_MICROMARKET_VIEW')")
  @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  @RequestMapping(value = "/{zoommmcode}/overlapping", method = RequestMethod.GET)
  public Response<List<MicroMarketDTO>> fetchOverlappingMarkets(
      @PathVariable(name = "zoommmcode") String zoomMMCode,
      @RequestParam(name = "effectivedate") Long effectiveDate,
      @RequestParam(name = "expirydate") Long expiryDate,
      @RequestHeader(name = BUSINESS_HEADER_KEY) ServiceType serviceType) {
    // The service takes the service type before the two dates, unlike the order of the request
    // parameters. Both dates are required Longs and are passed through unchecked, so an expiry
    // before the effective date reaches the service unchanged.
    return new Response<List<MicroMarketDTO>>(microMarketService
        .fetchOverlappingMarkets(zoomMMCode, serviceType, effectiveDate, expiryDate));
  }

  /**
   * Takes the same filter body as /search but no paging parameters, and returns the result as a
   * FileDTO instead of a page.
   */
  @PreAuthorize("hasAuthority('ROLE_ZOOM_MICROMARKET_FLOOR_DOWNLOAD')")
  @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  @RequestMapping(value = "/export", method = RequestMethod.POST)
  public Response<FileDTO> downloadInvoiceMetadata(
      @RequestBody MicroMarketFilterDTO microMarketFilterDTO,
      @RequestHeader(name = BUSINESS_HEADER_KEY) ServiceType serviceType) throws IOException {
    return new Response<>(microMarketService.export(microMarketFilterDTO, serviceType));
  }
}
