/*
 * Pairs a prime contract route request with its client contract so both travel as one object.
 * Neither field carries validation annotations, so either may be null.
 */
package com.dortavik.cms.dtos;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Prime contract route request together with its client contract.
 */
@Builder
@Getter
@Setter
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class PrimeContractRouteFullDetailDTO {

  private PrimeContractRouteRequestDTO primeContractRouteTripTypeDTO;
  private ClientContractDTO clientContractDTO;
}
