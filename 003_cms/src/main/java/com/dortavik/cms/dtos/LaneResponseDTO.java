/*
 * Pairs a lane request with its zoom lane data; Lombok generates accessors, builder and
 * constructors.
 */
package com.dortavik.cms.dtos;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
public class LaneResponseDTO {

  private LaneRequestDTO laneRequestDTO;

  private ZoomLaneDTO zoomLaneDTO;

}
