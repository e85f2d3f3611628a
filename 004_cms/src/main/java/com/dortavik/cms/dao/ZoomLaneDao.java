package com.dortavik.cms.dao;

import com.dortavik.cms.constants.LaneRateBasis;
import com.dortavik.cms.constants.ZoomLaneStatus;
import com.dortavik.cms.entity.mysql.ZoomLane;
import com.dortavik.cms.entity.mysql.ZoomLaneSuccessor;

import java.util.List;

public interface ZoomLaneDao {

  List<ZoomLane> readZoomLanes(List<String> consignorCode,
                               String origin, String destination,
                               LaneRateBasis rateBasis, Integer estimatedTransitDays, Long fromDate,
                               Long toDate, List<String> vehicleTypes, List<String> serviceTypes, List<ZoomLaneStatus> statuses,
                               Integer pageNumber, Integer pageSize);

  /**
   * Takes the filters of readZoomLanes, minus pageNumber and pageSize.
   */
  Long readTotalCount(List<String> consignorCode,
                   String origin, String destination,
                   LaneRateBasis rateBasis, Integer estimatedTransitDays, Long fromDate,
                   Long toDate, List<String> vehicleTypes, List<String> serviceTypes, List<ZoomLaneStatus> statuses);

   void createBatchLanes(List<ZoomLaneSuccessor> zoomLaneSuccessorDTO, Long consignorId);

  /**
   * Lane codes are scoped by contractId, so the same code under another contract is a separate
   * lane.
   */
  void expireLanes(List<String> laneCodes, Long contractId);
}
