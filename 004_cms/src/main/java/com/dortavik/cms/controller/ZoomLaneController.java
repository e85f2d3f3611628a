/*
 * Exposes zoom lane operations over HTTP under /zoomlanes: create and update, status changes,
 * overlap checks, paginated reads, standard-rate lookups, rate downloads, manual imports,
 * duplication, expiry and successor creation. Each handler only binds path variables, query
 * parameters, headers and bodies, then hands them to ZoomLaneService or
 * ZoomLaneDuplicationService. Those two injected services are the only state the class holds. The
 * import and bulk-duplicate handlers must set the business context on UserContext before calling
 * the service, so that the service call sees the business taken from the Business header. Role and
 * authority checks come from PreAuthorize annotations placed on individual handlers.
 */
package com.dortavik.cms.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.dortavik.cms.constants.ResponseStatus;
import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.constants.ZoomLaneStatus;
import com.dortavik.cms.dtos.BulkExpireLaneDTO;
import com.dortavik.cms.dtos.LaneDuplicateDTO;
import com.dortavik.cms.dtos.StandardLaneDto;
import com.dortavik.cms.dtos.ZoomLaneDTO;
import com.dortavik.cms.entity.mysql.ZoomLane;
import com.dortavik.cms.exceptions.CMSException;
import com.dortavik.cms.service.ZoomLaneDuplicationService;
import com.dortavik.cms.service.ZoomLaneService;
import com.dortavik.finance.context.UserContext;
import com.dortavik.finance.entity.mongo.ImportLog;
import com.dortavik.finance.enums.BusinessContext;
import com.dortavik.finance.enums.ImportType;
import com.dortavik.finance.response.PaginatedResponse;
import com.dortavik.finance.response.Response;
import com.dortavik.meta.dtos.RateDTO;

import io.swagger.annotations.ApiImplicitParam;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * Every handler wraps the service result in Response or PaginatedResponse, except the two download
 * handlers, which return bytes or a ResponseEntity.
 */
@RestController
@RequestMapping("/zoomlanes")
public class ZoomLaneController {

    /**
     * Only feeds the Swagger ApiImplicitParam on each endpoint, so the header appears in API docs;
     * no handler here reads its value.
     */
    private static final String AUTHORIZATION_KEY = "Authorization";

    /**
     * Header bound straight to the ServiceType enum; Spring converts it by constant name, and an
     * unknown value fails binding before the handler body runs.
     */
    private static final String BUSINESS_KEY = "Business";

    @Autowired
    private ZoomLaneService zoomLaneService;

    @Autowired
    private ZoomLaneDuplicationService zoomLaneDuplicationService;

    /**
     * forApproval is a required query parameter, so a request without it is rejected at binding;
     * the set of overlapping lane strings comes entirely from the service.
     */
    @RequestMapping(value = "/overlap", method = RequestMethod.POST)
    @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true,
            dataType = "string", paramType = "header")
    public Response<Set<String>> checkOverlapping(@RequestBody ZoomLaneDTO zoomLaneDTO,
                                                  @RequestParam Boolean forApproval) {
        return new Response<>(zoomLaneService.getOverlappingLanes(zoomLaneDTO, forApproval));
    }

    /**
     * Create path: the service's upsert receives true here and false from the PUT handler below,
     * so this flag is the only thing separating the two calls.
     */
    @RequestMapping(value = "", method = RequestMethod.POST)
    @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true,
            dataType = "string", paramType = "header")
    @PreAuthorize("hasAnyRole('ROLE_ZOOM_LANE_MAKER', 'ROLE_ZOOM_CONSIGNOR_LANE_MAKER')")
    public Response<ZoomLane> upsert(@RequestBody ZoomLaneDTO zoomLaneDTO) {
        ZoomLane lane = zoomLaneService.upsert(zoomLaneDTO, true);
        return new Response<>(lane);
    }

    @RequestMapping(value = "/{code}", method = RequestMethod.PUT)
    @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true,
            dataType = "string", paramType = "header")
    @PreAuthorize("hasAnyRole('ROLE_ZOOM_LANE_MAKER', 'ROLE_ZOOM_CONSIGNOR_LANE_MAKER')")
    public Response<ZoomLane> upsert(@PathVariable("code") String code, @RequestBody ZoomLaneDTO zoomLaneDTO) {
        // Rejects a body whose code is null, empty or different from the path code; e.g. PUT
        // /zoomlanes/L1 with body code "L2" throws CMSException with the BAD_REQUEST code and
        // never reaches the service.
        if (StringUtils.isEmpty(zoomLaneDTO.getCode()) || !code.equals(zoomLaneDTO.getCode())) {
            throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(),
                "Something wrong with the request. Refresh and try again!");
        }
        // Reached only when path and body codes match, so the service updates the lane the URL
        // names.
        ZoomLane lane = zoomLaneService.upsert(zoomLaneDTO, false);
        return new Response<>(lane);
    }

    /**
     * Uses hasAnyAuthority, which matches the strings exactly including the ROLE_ prefix, whereas
     * the hasAnyRole checks elsewhere add that prefix themselves.
     */
    @RequestMapping(value = "/change-statuses", method = RequestMethod.POST)
    @PreAuthorize("hasAnyAuthority('ROLE_ZOOM_LANE_CHECKER_1', 'ROLE_ZOOM_LANE_CHECKER_2', 'ROLE_ZOOM_LANE_MAKER')")
    @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true,
            dataType = "string", paramType = "header")
    public Response<Map<String, String>> changeStatus(@RequestParam("lanecodes") List<String> laneCodes,
                                                      @RequestParam("tostatus") ZoomLaneStatus toStatus,
                                                      @RequestParam(value = "forceoverlap", required = false) Boolean forceOverlap,
                                                      @RequestParam(value = "comments", required = false) String comments) {
        // forceOverlap and comments are optional and reach the service as null when absent;
        // laneCodes and toStatus are required, and toStatus must name a ZoomLaneStatus constant.
        Map<String, String> responseMap = zoomLaneService.changeStatuses(laneCodes, toStatus, forceOverlap, comments);
        return new Response<>(responseMap);
    }

    /**
     * Only clientContractCode is required; page and size default to 1 and 5, and every other
     * filter reaches the service as null when omitted.
     */
    @RequestMapping(value = "", method = RequestMethod.GET)
    @PreAuthorize("hasAnyRole('ROLE_ZOOM_LANE_VIEW', 'ROLE_ZOOM_CONSIGNOR_LANE_VIEW')")
    @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true,
            dataType = "string", paramType = "header")
    public PaginatedResponse<ZoomLaneDTO> get(@RequestHeader(name = BUSINESS_KEY) ServiceType serviceType,
                                              @RequestParam(value = "code", required = false) List<String> codes,
                                              @RequestParam("clientContractCode") String clientContractCode,
                                              @RequestParam(value = "parentStandardLaneCode", required = false) String parentStandardLaneCode,
                                              @RequestParam(value = "page", defaultValue = "1") Integer pageNumber,
                                              @RequestParam(value = "size", defaultValue = "5") Integer pageSize,
                                              @RequestParam(value = "cft", required = false) Integer cft,
                                              @RequestParam(value = "activeFrom", required = false) Long activeFrom,
                                              @RequestParam(value = "activeTo", required = false) Long activeTo,
                                              @RequestParam(value = "fromCity", required = false) List<String> fromCities,
                                              @RequestParam(value = "destCity", required = false) List<String> destCities,
                                              @RequestParam(value = "statuses", required = false) List<ZoomLaneStatus> statuses) {
        // The service takes the filters first and pageNumber and pageSize last, so this call's
        // argument order differs from the parameter order above; keep it aligned if either
        // signature changes.
        return zoomLaneService.readZoomLanes(serviceType, codes, clientContractCode, parentStandardLaneCode, cft,
            activeFrom, activeTo, fromCities, destCities, statuses, pageNumber, pageSize);
    }

    /**
     * Returns the contract's standard lanes as a map built by the service; statuses is optional
     * and passed through as null when absent.
     */
    @RequestMapping(value = "/standard/{contractCode}", method = RequestMethod.GET)
    @PreAuthorize("hasAnyRole('ROLE_ZOOM_LANE_MAKER', 'ROLE_ZOOM_CONSIGNOR_LANE_MAKER')")
    @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true, dataType = "string",
            paramType = "header")
    public Response<Map<String, StandardLaneDto>> getStandardRates(@PathVariable("contractCode") String contractCode,
                                                                   @RequestParam(value = "statuses", required = false) List<ZoomLaneStatus> statuses) {
        return new Response<>(zoomLaneService.getStandardLanesForContract(contractCode, statuses));
    }

    @RequestMapping(value = "/standard/applicable/{standardLaneCode}", method = RequestMethod.GET)
    @PreAuthorize("hasAnyRole('ROLE_ZOOM_LANE_MAKER', 'ROLE_ZOOM_CONSIGNOR_LANE_MAKER')")
    @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true, dataType = "string",
            paramType = "header")
    public Response<RateDTO> getApplicableStandardRate(@RequestHeader(name = BUSINESS_KEY) ServiceType serviceType,
                                                       @PathVariable("standardLaneCode") String standardLaneCode,
                                                       @RequestParam(name = "origin") String origin,
                                                       @RequestParam(name = "destination") String destination) {
        // serviceType comes from the Business header and is passed last, after the path code and
        // the required origin and destination.
        return new Response<>(zoomLaneService.getApplicableStandardRate(standardLaneCode, origin, destination,
            serviceType));
    }

    /**
     * The service builds the whole ResponseEntity, so any status and headers come from there;
     * hideNegotiated may arrive as null.
     */
    @RequestMapping(value = "/download", method = RequestMethod.GET)
    @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true, dataType = "string",
            paramType = "header")
    public ResponseEntity<byte[]> downloadRates(@RequestParam("lanecode") String laneCode,
                                                @RequestParam(value = "hidenegotiated", required = false) Boolean hideNegotiated) {
        return zoomLaneService.fetchSnapshotWithStandardRates(laneCode, hideNegotiated);
    }

    /**
     * Path order is client code then lane code, but the service receives lane code, business and
     * client code in that order.
     */
    @RequestMapping(value = "/{clientcode}/{lanecode}/alternates", method = RequestMethod.GET)
    @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true,
            dataType = "string", paramType = "header")
    public Response<List<String>> getAlternateLanes(@RequestHeader(name = BUSINESS_KEY) ServiceType serviceType,
                                                    @PathVariable("lanecode") String laneCode,
                                                    @PathVariable("clientcode") String clientCode) {
        return new Response<>(zoomLaneService.getAlternateLanes(laneCode, serviceType, clientCode));
    }

    /**
     * Overloads downloadRates with a different signature; the snapshot id goes to the service and
     * the raw bytes it returns become the response body.
     */
    @RequestMapping(value = "/snapshot", method = RequestMethod.GET)
    @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true,
            dataType = "string", paramType = "header")
    public byte[] downloadRates(@RequestHeader(name = BUSINESS_KEY) ServiceType serviceType,
                                @RequestParam("id") String id) {
        return zoomLaneService.getSnapshotRates(id);
    }

    @RequestMapping(value = "/retail/manual", method = RequestMethod.POST)
    @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true, dataType = "string",
            paramType = "header")
    public Response<ImportLog> importRetailManualZoomLanes(@RequestHeader(name = BUSINESS_KEY) ServiceType serviceType,
                                                           @RequestParam(name = "file") MultipartFile file,
                                                           @RequestParam(name = "importtype") ImportType importType,
                                                           @RequestParam(name = "cft") String cft,
                                                           @RequestParam(name = "contractCode") String contractCode) {
        // Sets the business on the current UserContext before the import so the service sees it;
        // BusinessContext.valueOf needs a constant with the same name as the ServiceType and
        // throws IllegalArgumentException otherwise.
        UserContext.current().setBusinessContext(BusinessContext.valueOf(serviceType.name()));
        // file, importtype, cft and contractCode are all required; cft stays a String here, unlike
        // the Integer cft filter on the GET endpoint.
        return new Response<>(zoomLaneService.importRetailManualZoomLanes(file, importType, contractCode, cft));
    }

    @RequestMapping(value = "/duplicate", method = RequestMethod.POST)
    @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true,
            dataType = "string", paramType = "header")
    @PreAuthorize("hasAuthority('ROLE_COMPASS_DEV_ACTION')")
    public Response duplicateLanes(@RequestHeader(name = BUSINESS_KEY) ServiceType serviceType,
                                   @RequestBody LaneDuplicateDTO laneDuplicateDTO) throws JsonProcessingException {
        // Same context step as the import, done before the task is created; a
        // JsonProcessingException from the service propagates to the caller.
        UserContext.current().setBusinessContext(BusinessContext.valueOf(serviceType.name()));
        // Creates a duplication task from the DTO, and the handler then returns an empty Response.
        zoomLaneDuplicationService.createLaneDuplicationTask(laneDuplicateDTO);
        return new Response();
    }

    @RequestMapping(value = "/lane/duplicate", method = RequestMethod.POST)
    @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true,
            dataType = "string", paramType = "header")
    @PreAuthorize("hasAuthority('ROLE_COMPASS_DEV_ACTION')")
    public Response duplicateLane(@RequestBody LaneDuplicateDTO laneDuplicateDTO) {
        // Calls duplicateLanes directly instead of creating a task, and does not set a business
        // context first, unlike the /duplicate handler.
        zoomLaneDuplicationService.duplicateLanes(laneDuplicateDTO);
        return new Response();
    }

    /**
     * All three path segments and the expiryTimestamp query parameter are required; from and to
     * stay strings and go to the service unparsed.
     */
    @RequestMapping(value = "/expire/{contractCode}/{from}/{to}", method = RequestMethod.POST)
    @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true,
            dataType = "string", paramType = "header")
    public Response expireLanes(@PathVariable("contractCode") String contractCode,
                                @PathVariable("from") String from,
                                @PathVariable("to") String to,
                                @RequestParam("expiryTimestamp") Long expiryTimestamp) {
        zoomLaneService.expireLanes(contractCode, from, to, expiryTimestamp);
        return new Response();
    }

    @RequestMapping(value = "/bulk-expire", method = RequestMethod.POST)
    @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true,
        dataType = "string", paramType = "header")
    @PreAuthorize("hasAuthority('ROLE_ZOOM_LANE_BULK_EXPIRE')")
    public Response bulkExpireLanes(@Valid @RequestBody BulkExpireLaneDTO bulkExpireLaneDTO) {
        zoomLaneService.bulkExpireLanes(bulkExpireLaneDTO);
        return new Response();
    }

    @RequestMapping(value = "/successor", method = RequestMethod.POST)
    @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true,
        dataType = "string", paramType = "header")
    @PreAuthorize("hasAnyRole('ROLE_ZOOM_LANE_MAKER', 'ROLE_ZOOM_CONSIGNOR_LANE_MAKER')")
    public Response<ZoomLane> upsertSuccessor(@RequestBody ZoomLaneDTO zoomLaneDTO) {
        // The successor lane is created by the service, and the handler returns an empty Response
        // with no lane in it.
        zoomLaneService.createSuccessorLane(zoomLaneDTO);
        return new Response();
    }
}
