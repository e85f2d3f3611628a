/*
 * Declares read operations over zoom lanes and their successor records. Some find the single
 * active lane for a contract or a client, keyed by cft, origin and destination branch and PC
 * codes, service type and a point in time. Others page through lanes by filters, fetch one by
 * code, or resolve lists of lane requests in bulk.
 */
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

public interface ZoomLaneReadOnlyService {

    /**
     * Takes the contract code, the service type as a string and an epoch-style Long timestamp, and
     * returns a DTO. The overload below takes entity and enum types instead.
     */
    ZoomLaneDTO readActiveLaneForContract(String contractCode, Integer cft, String fromBranchCode, String toBranchCode, String fromPcCode, String toPcCode, String serviceType, Long timestamp);

    /**
     * This overload takes the contract entity and a DateTime timestamp, and returns the successor
     * record rather than a DTO.
     */
    ZoomLaneSuccessor readActiveLaneForContract(ClientContract clientContract, Integer cft, String fromBranchCode, String toBranchCode, String fromPcCode, String toPcCode, ServiceType serviceType, DateTime timestamp);

    ZoomLaneDTO readActiveLaneForClient(String clientCode, Integer cft, String fromBranch, String toBranch, String fromPc, String toPc, ServiceType serviceType, String retailType, String zoomMMCode, String consignorCode, CNMovementType movementType, Long timestamp);

    /**
     * Filters combine the contract, lane codes, standard lane code, rate basis, cft, a start/end
     * date range, origin and destination city lists and statuses, and results are returned one
     * page at a time of the given size.
     */
    List<ZoomLaneDTO> getPaginatedLanes(List<String> codes, ClientContract clientContract, String standardLaneCode, LaneRateBasis laneRateBasis, Integer cft, Long startDate, Long endDate, List<String> fromCities, List<String> destCities, List<ZoomLaneStatus> status, Integer page, Integer size);

    ZoomLaneDTO fetchSuccessorOrLaneByCode(String code);

    ZoomLaneDTO readActiveLaneForRetailContractFallBackToStandard(String contractCode, Integer cft, String fromBranchCode, String toBranchCode, String fromPcCode, String toPcCode, Long timestamp);

    List<LaneResponseDTO> getRetailBulkLanes(List<LaneRequestDTO> lanes);

    List<LaneResponseDTO> getCorporateToPayBulkLanes(List<LaneRequestDTO> lanes);

    List<LaneResponseDTO> getRetailBulkLanesWithAndWithoutFallback(LaneRequestDTOWithAndWithoutFallback request);

    List<LaneResponseDTO> getRetailBulkLanesWithFallbackToRetailStandard(List<LaneRequestDTO> lanes);
}
