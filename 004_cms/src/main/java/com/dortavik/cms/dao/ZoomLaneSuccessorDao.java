/*
 * Declares a paged, filtered read of zoom lane successor records, the record type that
 * ZoomLaneDao.createBatchLanes takes as input for creating lanes.
 */
package com.dortavik.cms.dao;

import com.dortavik.cms.constants.LaneRateBasis;
import com.dortavik.cms.constants.ZoomLaneStatus;
import com.dortavik.cms.entity.mysql.ZoomLaneSuccessor;

import java.util.List;

public interface ZoomLaneSuccessorDao {
  /**
   * Unlike ZoomLaneDao.readZoomLanes, this also filters by lane references. It has no matching
   * count method.
   */
  List<ZoomLaneSuccessor> readZoomLanes(List<String> codes, String contractCode,
                            List<String> laneReferences, String standardLaneCode, LaneRateBasis rateBasis, Integer cft, Long fromDate,
                            Long toDate, List<String> fromCities, List<String> destCities, List<ZoomLaneStatus> statuses,
                            Integer pageNumber, Integer pageSize);
}
