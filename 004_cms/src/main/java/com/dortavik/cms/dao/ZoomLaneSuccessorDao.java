package com.dortavik.cms.dao;

import com.dortavik.cms.constants.LaneRateBasis;
import com.dortavik.cms.constants.ZoomLaneStatus;
import com.dortavik.cms.entity.mysql.ZoomLaneSuccessor;

import java.util.List;

public interface ZoomLaneSuccessorDao {
  /**
   * Unlike ZoomLaneDao.readZoomLanes, this filters by contract codes, one client code and several
   * origins. It has no matching count method.
   */
  List<ZoomLaneSuccessor> readZoomLanes(List<String> contractCodes, String clientCode,
                            List<String> origins, String destination, LaneRateBasis rateBasis, Integer estimatedTransitDays, Long fromDate,
                            Long toDate, List<String> vehicleTypes, List<String> serviceTypes, List<ZoomLaneStatus> statuses,
                            Integer pageNumber, Integer pageSize);
}
