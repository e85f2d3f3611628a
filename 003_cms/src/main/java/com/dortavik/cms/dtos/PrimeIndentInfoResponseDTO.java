/*
 * Pairs route details for the forward and return legs of an indent.
 */
package com.dortavik.cms.dtos;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class PrimeIndentInfoResponseDTO {
  private RouteInfoDto forwardRouteInfo;
  /**
   * Lombok adds no null checks, so this leg may be null.
   */
  private RouteInfoDto returnRouteInfo;
}
