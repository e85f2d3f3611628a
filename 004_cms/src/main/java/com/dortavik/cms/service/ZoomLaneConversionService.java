/*
 * Declares conversion of ZoomLane and ZoomLaneSuccessor entities to ZoomLaneDTO, one at a time or
 * as lists; the list forms also take the ClientContract.
 */
package com.dortavik.cms.service;

import com.dortavik.cms.dtos.ZoomLaneDTO;
import com.dortavik.cms.entity.mysql.ClientContract;
import com.dortavik.cms.entity.mysql.ZoomLane;
import com.dortavik.cms.entity.mysql.ZoomLaneSuccessor;

import java.util.List;

public interface ZoomLaneConversionService {

  ZoomLaneDTO convert(final ZoomLane zoomLane);

  ZoomLaneDTO convert(final ZoomLaneSuccessor zoomLaneSuccessor);

  List<ZoomLaneDTO> convert(final List<ZoomLane> zoomLanes,
      final ClientContract clientContract);

  /**
   * The successor list form has its own name because Java erasure would make two convert(List,
   * ClientContract) overloads clash.
   */
  List<ZoomLaneDTO> convertSuccessors(final List<ZoomLaneSuccessor> zoomLaneSuccessors,
      final ClientContract clientContract);

}
