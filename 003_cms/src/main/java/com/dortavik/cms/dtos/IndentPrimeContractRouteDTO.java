/*
 * Pairs a list of route details with a flag saying whether a route code is required.
 */
package com.dortavik.cms.dtos;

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
public class IndentPrimeContractRouteDTO {
  /**
   * Lombok drops the is prefix here: the accessors are isRouteCodeMandatory() and
   * setRouteCodeMandatory(), and the value defaults to false.
   */
  private boolean isRouteCodeMandatory;
  private List<IndentPrimeContractRouteDetailDTO> indentPrimeContractRouteDetailDTOS;
}
