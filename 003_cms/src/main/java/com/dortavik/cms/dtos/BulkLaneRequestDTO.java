/*
 * Holds lists of contract codes, from and to locations and CFT values with one latest booking
 * timestamp, and Lombok supplies its accessors, both constructors and a builder.
 */
package com.dortavik.cms.dtos;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class BulkLaneRequestDTO {

  private List<String> contractCodes;
  private List<String> fromLocations;
  private List<String> toLocations;
  private List<Double> cfts;
  private Long latestBookingTimestamp;
}
