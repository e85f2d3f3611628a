/*
 * Holds an old route code and a trip timestamp, which getRequestHash joins into one string key.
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
public class TripRouteMappingRequestDTO {

  private String oldRouteCode;

  private Long tripTimestamp;

  /**
   * Plain string concatenation, so "R1" with 1700 gives "R11700", and a null field becomes the
   * text "null".
   */
  public String getRequestHash() {
    return oldRouteCode + tripTimestamp;
  }
}
