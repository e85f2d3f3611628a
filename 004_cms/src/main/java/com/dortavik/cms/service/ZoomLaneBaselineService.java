/*
 * Declares bulk creation of lane baselines from rate DTOs, and a lookup by baseline type, origin
 * hub, destination hub and cft.
 */
package com.dortavik.cms.service;

import com.dortavik.cms.dtos.ZoomLaneBaselineRateDTO;
import com.dortavik.cms.entity.mysql.ZoomLaneBaseline;
import com.dortavik.cms.enums.LaneBaselineType;

import java.util.List;

public interface ZoomLaneBaselineService {

  void create(List<ZoomLaneBaselineRateDTO> zoomLaneBaselineRateDTOs);

  /**
   * cft is a Double here, unlike the Integer cft in the MetaStoreService rate calls.
   */
  ZoomLaneBaseline readByTypeAndOriginAndDestinationAndCft(LaneBaselineType type,
      String originHub,
      String destinationHub,
      Double cft);

}
