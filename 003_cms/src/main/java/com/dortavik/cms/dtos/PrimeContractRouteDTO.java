/*
 * Describes one prime contract route for javax.validation. The tat, vehicle type, green tax flag
 * and node list must be non-null, and @Valid carries the checks into each node.
 */
package com.dortavik.cms.dtos;

import com.dortavik.cms.constants.GreenTaxEntryType;

import java.math.BigDecimal;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Data transfer object for a prime contract route.
 */
@Builder
@Getter
@Setter
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class PrimeContractRouteDTO {

  private Long id;

  private String code;

  @NotNull(message = "Cannot be empty")
  private Long tat;

  @NotNull(message = "Cannot be empty")
  private String vehicleType;

  private String chargeBasis;

  private BigDecimal standardUomQuantity;

  private BigDecimal freightCharges;

  @NotNull(message = "Cannot be empty")
  private Boolean greenTax;

  @Valid
  @NotNull(message = "Cannot be empty")
  private List<PrimeContractRouteDetailDTO> primeContractRouteDetailDTOList;

  /**
   * Has no constraint, so validation accepts null whatever greenTax holds.
   */
  private GreenTaxEntryType entryTypeInDelhi;
}
