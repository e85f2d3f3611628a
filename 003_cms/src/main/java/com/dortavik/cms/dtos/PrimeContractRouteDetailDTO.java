/*
 * Describes one node of a prime contract route. Hibernate's @NotBlank rejects a null, empty or
 * whitespace-only name or code, and the sequence must be present.
 */
package com.dortavik.cms.dtos;

import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.validator.constraints.NotBlank;

/**
 * Data transfer object for a single node of a prime contract route.
 */
@Builder
@Getter
@Setter
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class PrimeContractRouteDetailDTO {

  @NotBlank(message = "Cannot be empty")
  private String contractNodeName;

  @NotBlank(message = "Cannot be empty")
  private String contractNodeCode;

  /**
   * Only presence is checked; no range, ordering or uniqueness across nodes is enforced here.
   */
  @NotNull(message = "Cannot be empty")
  private Integer contractRouteSequence;

}
