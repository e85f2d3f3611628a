/*
 * Describes one prime contract route: its code, freight charge, charge basis, freight type and
 * covered cities.
 */
package com.dortavik.cms.dtos;

import java.math.BigDecimal;
import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Setter
@Getter
@AllArgsConstructor
@NoArgsConstructor
@Builder
@ToString
public class IndentPrimeContractRouteDetailDTO {
  private String primeContractRouteCode;
  private BigDecimal freightCharge;
  private String chargeBasis;
  private String freightType;
  /**
   * Stays null, not empty, unless it is set explicitly.
   */
  private List<String> cities;
}
