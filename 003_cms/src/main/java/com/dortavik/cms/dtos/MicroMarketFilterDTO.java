/*
 * Holds criteria for selecting micro markets: zoom MM codes, route statuses, and from/to bounds on
 * creation and effective times, given as Long values.
 */
package com.dortavik.cms.dtos;

import com.dortavik.cms.constants.PrimeContractRouteStatus;

import java.util.List;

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
public class MicroMarketFilterDTO {

  private List<String> zoomMMCodes;

  private List<PrimeContractRouteStatus> statusList;

  private Long createdAtFrom;

  private Long createdAtTo;

  private Long effectiveFrom;

  private Long effectiveTo;
}
