/*
 * Groups imported lane rows under one parent lane with its rate, an express flag, a count of rows
 * per rate, and charges keyed by origin-destination pair.
 */
package com.dortavik.cms.dto;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ParentLaneImportData {
  private List<ZoomLaneImportDTO> importDTOs = new ArrayList<>();
  private BigDecimal parentLaneRate = BigDecimal.ZERO;
  private Map<BigDecimal, Integer> countByRate = new HashMap<>();
  private boolean isExpress = Boolean.FALSE;
  /**
   * Keys match by ODPairDTO value.
   */
  private Map<ODPairDTO, BigDecimal> childrenChargeMap = new HashMap<>();
}
