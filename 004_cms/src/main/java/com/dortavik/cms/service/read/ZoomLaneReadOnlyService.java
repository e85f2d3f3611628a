package com.dortavik.cms.service.read;

import com.dortavik.cms.constants.LaneRateBasis;
import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.constants.ZoomLaneStatus;
import com.dortavik.cms.dtos.LaneRequestDTO;
import com.dortavik.cms.dtos.LaneRequestDTOWithAndWithoutFallback;
import com.dortavik.cms.dtos.LaneResponseDTO;
import com.dortavik.cms.dtos.ZoomLaneDTO;
import com.dortavik.cms.entity.mysql.ClientContract;
import com.dortavik.cms.entity.mysql.ZoomLaneSuccessor;
import com.dortavik.finance.zoom.enums.CNMovementType;

import java.util.List;

import org.joda.time.DateTime;

/**
 * Read-only lookups of lanes and lane successors by contract, client or lane code.
 */
public interface ZoomLaneReadOnlyService {

    ZoomLaneDTO readActiveLaneForContract(String contractCode, Integer weight, String origin, String destination, String originRegion, String destinationRegion, String laneCode, Long clientId);

    /**
     * This overload takes the contract entity and an activeFromDate, and returns the successor
     * record rather than a DTO.
     */
    ZoomLaneSuccessor readActiveLaneForContract(ClientContract clientContract, Integer weight, String origin, String destination, String originRegion, String destinationRegion, ServiceType serviceType, DateTime activeFromDate);

    ZoomLaneDTO readActiveLaneForClient(String clientCode, Integer weight, String origin, String destination, String originRegion, String destinationRegion, ServiceType serviceType, String contractCode, String laneCode, String paymentMode, CNMovementType movementType, Long clientId);

    /**
     * The page and size arguments bound how many lanes one call returns.
     */
    List<ZoomLaneDTO> getPaginatedLanes(List<String> contractCodes, ClientContract clientContract, String laneCode, LaneRateBasis laneRateBasis, Integer weight, Long startDate, Long endDate, List<String> orginRegionCodes, List<String> destinationRegionCodes, List<ZoomLaneStatus> status, Integer page, Integer size);

    ZoomLaneDTO fetchSuccessorOrLaneByCode(String code);

    /**
     * The method name says that when no retail contract lane is found, a standard lane is used in
     * its place.
     */
    ZoomLaneDTO readActiveLaneForRetailContractFallBackToStandard(String contractCode, Integer weight, String origin, String destination, String originRegion, String destinationRegion, Long clientId);

    List<LaneResponseDTO> getRetailBulkLanes(List<LaneRequestDTO> lanes);

    List<LaneResponseDTO> getCorporateToPayBulkLanes(List<LaneRequestDTO> lanes);

    List<LaneResponseDTO> getRetailBulkLanesWithAndWithoutFallback(LaneRequestDTOWithAndWithoutFallback request);

    List<LaneResponseDTO> getRetailBulkLanesWithFallbackToRetailStandard(List<LaneRequestDTO> lanes);
}
