/*
 * Splits lane requests into those with a fallback and those without; Lombok generates accessors,
 * builder and constructors.
 */
package com.dortavik.cms.dtos;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
public class LaneRequestDTOWithAndWithoutFallback {

  private List<LaneRequestDTO> laneRequestsWithFallback;

  private List<LaneRequestDTO> laneRequestsWithoutFallback;
}
