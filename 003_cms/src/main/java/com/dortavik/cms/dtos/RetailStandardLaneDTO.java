/*
 * Describes one standard retail lane by its code, its rate, its origin and destination cities and
 * its effective date.
 */
package com.dortavik.cms.dtos;

import java.math.BigDecimal;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@Builder
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class RetailStandardLaneDTO {
  private String code;
  private BigDecimal rate;
  private String originCity;
  private String destinationCity;
  private Long effectiveDate;
}
