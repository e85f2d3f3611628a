/*
 * Holds one imported lane row: origin, destination, rate, express flag and a reference string,
 * with Lombok-generated accessors, builder and constructors.
 */
package com.dortavik.cms.dto;

import java.math.BigDecimal;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ZoomLaneImportDTO {

  private String origin;
  private String destination;
  private BigDecimal laneRate;
  private boolean isExpress;
  private String laneReferenceUUID;
}
