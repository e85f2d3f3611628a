/*
 * Exposes read-only zoom lane lookups under /master/zoomlanes as a Spring REST controller. Each
 * endpoint binds query parameters, a path variable or a JSON body and passes them unchanged to one
 * of two injected services. ZoomLaneReadOnlyService handles single active-lane reads and the bulk
 * retail and corporate-to-pay reads, and ZoomLaneService handles lookups by lane code and the
 * auto-tag suggestions. Every result is wrapped in a Response. The /active and /zoom endpoints
 * adjust their inputs before delegating, by overriding the service type for "ERETL" client or
 * contract codes and, for /zoom, defaulting a missing movement type.
 */
package com.dortavik.cms.controller.master;

import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.dtos.AutoTagLaneToFailedCnDTO;
import com.dortavik.cms.dtos.FailedConsignmentLiteDTO;
import com.dortavik.cms.dtos.LaneRequestDTO;
import com.dortavik.cms.dtos.LaneRequestDTOWithAndWithoutFallback;
import com.dortavik.cms.dtos.LaneResponseDTO;
import com.dortavik.cms.dtos.ZoomLaneDTO;
import com.dortavik.cms.service.ZoomLaneService;
import com.dortavik.cms.service.read.ZoomLaneReadOnlyService;
import com.dortavik.finance.response.Response;
import com.dortavik.finance.zoom.enums.CNMovementType;

import java.beans.ConstructorProperties;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/master/zoomlanes")
public class UnAuthZoomLaneController {

  /**
   * Both services arrive only through the constructor and are final, so every handler can use them
   * without null checks.
   */
  private final ZoomLaneService zoomLaneService;
  private final ZoomLaneReadOnlyService zoomLaneReadOnlyService;

  /**
   * Returns the lane active for a contract between two branches and pincode pairs at the given
   * timestamp; cft is optional and is passed on as null when absent.
   */
  @GetMapping("/active")
  public Response<ZoomLaneDTO> getActiveLaneForCN(
      @RequestParam("contractcode") String contractCode,
      @RequestParam(value = "cft", required = false) Integer cft,
      @RequestParam("frombranchcode") String fromBranchCode,
      @RequestParam("tobranchcode") String toBranchCode,
      @RequestParam("frompccode") String fromPcCode,
      @RequestParam("topccode") String toPcCode,
      @RequestParam("servicetype") String serviceType,
      @RequestParam("timestamp") Long timestamp) {
    // The check is a substring match, so any contract code containing "ERETL", such as "ERETL01"
    // or "XERETL", replaces whatever servicetype the caller sent with the ZOOM_CORPORATE name; a
    // null or empty code keeps the sent value.
    if (StringUtils.isNotEmpty(contractCode) && contractCode.contains("ERETL")) {
      serviceType = ServiceType.ZOOM_CORPORATE.name();
    }
    return new Response<>(
        zoomLaneReadOnlyService
            .readActiveLaneForContract(
                contractCode,
                cft,
                fromBranchCode,
                toBranchCode,
                fromPcCode,
                toPcCode,
                serviceType,
                timestamp));
  }

  /**
   * Unlike /active, this endpoint takes no service type and applies no "ERETL" override; choosing
   * between the retail lane and the standard fallback is left entirely to the service.
   */
  @GetMapping("/active-retail-fallback-standard")
  public Response<ZoomLaneDTO> getCurrentActiveLaneForRetailAndFallbackToStandard(
      @RequestParam("contractcode") String contractCode,
      @RequestParam(value = "cft", required = false) Integer cft,
      @RequestParam("frombranchcode") String fromBranchCode,
      @RequestParam("tobranchcode") String toBranchCode,
      @RequestParam("frompccode") String fromPcCode,
      @RequestParam("topccode") String toPcCode,
      @RequestParam("timestamp") Long timestamp) {
    return new Response<>(
        zoomLaneReadOnlyService.readActiveLaneForRetailContractFallBackToStandard(
            contractCode, cft, fromBranchCode, toBranchCode, fromPcCode, toPcCode, timestamp));
  }

  @PostMapping("/read/bulk/retail-fallback-standard")
  public Response<List<LaneResponseDTO>> getRetailBulkLanesWithFallbackToStandard(
      @RequestBody List<LaneRequestDTO> laneRequestDTOs) {
    return new Response<>(
        zoomLaneReadOnlyService.getRetailBulkLanesWithFallbackToRetailStandard(laneRequestDTOs));
  }

  @PostMapping("/read/bulk/retail")
  public Response<List<LaneResponseDTO>> getRetailBulkLanes(
      @RequestBody List<LaneRequestDTO> laneRequestDTOs) {
    return new Response<>(zoomLaneReadOnlyService.getRetailBulkLanes(laneRequestDTOs));
  }

  @PostMapping("/read/bulk/corporate-to-pay")
  public Response<List<LaneResponseDTO>> getCorporateToPayBulkLanes(
      @RequestBody List<LaneRequestDTO> laneRequestDTOs) {
    return new Response<>(zoomLaneReadOnlyService.getCorporateToPayBulkLanes(laneRequestDTOs));
  }

  /**
   * A single request object carries the lane requests for both modes, and the service returns one
   * combined list.
   */
  @PostMapping("/read/bulk/retail-with-and-without-fallback")
  public Response<List<LaneResponseDTO>> getRetailBulkLanesWithAndWithoutFallback(
      @RequestBody LaneRequestDTOWithAndWithoutFallback laneRequestDTOWithAndWithoutFallback) {
    return new Response<>(
        zoomLaneReadOnlyService.getRetailBulkLanesWithAndWithoutFallback(
            laneRequestDTOWithAndWithoutFallback));
  }

  @GetMapping(value = "/zoom")
  public Response<ZoomLaneDTO> fetchLaneForZoom(
      @RequestParam("clientCode") String clientCode,
      @RequestParam(value = "cft", required = false) Integer cft,
      @RequestParam("fromBranch") String fromBranch,
      @RequestParam("toBranch") String toBranch,
      @RequestParam("fromPc") String fromPc,
      @RequestParam("toPc") String toPc,
      @RequestParam("serviceType") ServiceType serviceType,
      @RequestParam(value = "retailType", required = false) String retailType,
      @RequestParam(value = "zoomMMCode", required = false) String zoomMMCode,
      @RequestParam(value = "zoomConsignorCode", required = false) String zoomConsignorCode,
      @RequestParam("bookingTimestamp") Long bookingTimestamp,
      @RequestParam(value = "cnMovementType", required = false) CNMovementType cnMovementType) {

    // An omitted cnMovementType is treated as FORWARD, so the service always receives a non-null
    // movement type.
    if (cnMovementType == null) {
      cnMovementType = CNMovementType.FORWARD;
    }
    // Here only an exact "ERETL" client code forces ZOOM_CORPORATE, so "ERETL01" keeps the
    // caller's serviceType, unlike the substring check on /active.
    if (StringUtils.isNotEmpty(clientCode) && clientCode.equals("ERETL")) {
      serviceType = ServiceType.ZOOM_CORPORATE;
    }

    return new Response<>(
        zoomLaneReadOnlyService.readActiveLaneForClient(
            clientCode,
            cft,
            fromBranch,
            toBranch,
            fromPc,
            toPc,
            serviceType,
            retailType,
            zoomMMCode,
            zoomConsignorCode,
            cnMovementType,
            bookingTimestamp));
  }

  /**
   * Spring prefers literal mappings such as /active and /zoom over this pattern, so only other
   * single path segments reach this handler as a lane code.
   */
  @GetMapping(value = "/{lanecode}")
  public Response<ZoomLaneDTO> readLaneByCode(@PathVariable(value = "lanecode") String laneCode) {
    return new Response<>(zoomLaneService.readLaneByCode(laneCode));
  }

  @PostMapping(value = "/auto-tag-lane-suggestion")
  public Response<List<AutoTagLaneToFailedCnDTO>> autoTagLaneSugggestion(
      @RequestBody List<FailedConsignmentLiteDTO> failedConsignmentLiteDTO) {
    // Consignments are handled one at a time in input order, each with a fresh DTO that the
    // service fills in place. A DTO is kept only if the service set its cnote, so for three failed
    // consignments where only one gets a suggestion, the response holds one element.
    List<AutoTagLaneToFailedCnDTO> responseDTO = new ArrayList<>();
    failedConsignmentLiteDTO.forEach(
        failedCn -> {
          AutoTagLaneToFailedCnDTO dto = new AutoTagLaneToFailedCnDTO();
          zoomLaneService.readAutoTagLaneSugggestion(failedCn, dto);
          if (dto.getCnote() != null) {
            responseDTO.add(dto);
          }
        });
    return new Response<>(responseDTO);
  }

  /**
   * Maps the bare /master/zoomlanes path. Spring binds zoomlanecodes from repeated or
   * comma-separated values into a Set, so a request with "A,B,A" looks up only A and B.
   */
  @GetMapping(value = {""})
  Response<List<ZoomLaneDTO>> getZoomLanesByCodes(
      @RequestParam(value = "zoomlanecodes") Set<String> codes) {
    return new Response<>(zoomLaneService.readZoomLanesByCode(codes));
  }

  /**
   * Constructor injection; the ConstructorProperties names match the two final fields assigned
   * below.
   */
  @Autowired
  @ConstructorProperties({"zoomLaneService", "zoomLaneReadOnlyService"})
  public UnAuthZoomLaneController(
      final ZoomLaneService zoomLaneService,
      final ZoomLaneReadOnlyService zoomLaneReadOnlyService) {
    this.zoomLaneService = zoomLaneService;
    this.zoomLaneReadOnlyService = zoomLaneReadOnlyService;
  }
}
