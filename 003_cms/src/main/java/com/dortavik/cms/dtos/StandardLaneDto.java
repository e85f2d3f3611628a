/*
 * Lombok holder for a standard lane: a code, a cft value and a validity window.
 */
package com.dortavik.cms.dtos;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.joda.time.DateTime;

@Builder
@ToString
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class StandardLaneDto {

  private String code;
  private Double cft;
  /**
   * These dates are Joda DateTime objects, which carry a time zone, unlike the Long dates in
   * RouteInfoDto.
   */
  private DateTime effectiveDate;
  private DateTime expiryDate;
}
