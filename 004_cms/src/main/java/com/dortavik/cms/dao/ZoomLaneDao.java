/*
 * Declares filtered, paged reads of zoom lanes with a matching total count. It also declares two
 * batch writes: creating lanes from successor records at one effective date, and expiring lanes by
 * overlap hash.
 */
package com.dortavik.cms.dao;

import com.dortavik.cms.constants.LaneRateBasis;
import com.dortavik.cms.constants.ZoomLaneStatus;
import com.dortavik.cms.entity.mysql.ZoomLane;
import com.dortavik.cms.entity.mysql.ZoomLaneSuccessor;

import java.util.List;

public interface ZoomLaneDao {

  /**
   * readTotalCount takes the same filters without pageNumber and pageSize, so both signatures must
   * change together.
   */
  List<ZoomLane> readZoomLanes(List<String> codes,
                               String contractCode, String standardLaneCode,
                               LaneRateBasis rateBasis, Integer cft, Long fromDate,
                               Long toDate, List<String> fromCities, List<String> destCities, List<ZoomLaneStatus> statuses,
                               Integer pageNumber, Integer pageSize);

  Long readTotalCount(List<String> codes,
                   String contractCode, String standardLaneCode,
                   LaneRateBasis rateBasis, Integer cft, Long fromDate,
                   Long toDate, List<String> fromCities, List<String> destCities, List<ZoomLaneStatus> statuses);

   /**
    * Builds the new lanes from ZoomLaneSuccessor records, with one effectiveDate shared by the
    * whole batch.
    */
   void createBatchLanes(List<ZoomLaneSuccessor> zoomLanes, Long effectiveDate);

  /**
   * Lanes are matched by overlap hash and expired at expiryTimestamp.
   */
  void expireLanes(List<String> overlapHashes, Long expiryTimestamp);
}
