/*
 * Pairs a PrimeContractRouteStatus with a count. Lombok generates the accessors, builder, toString
 * and both constructors.
 */
package com.dortavik.cms.pojo;

import com.dortavik.cms.constants.PrimeContractRouteStatus;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@Builder
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class PrimeContractRouteStatusPojo {
  private PrimeContractRouteStatus primeContractRouteStatus;

  /**
   * Boxed Long, so it is null until set.
   */
  private Long countStatus;
}
