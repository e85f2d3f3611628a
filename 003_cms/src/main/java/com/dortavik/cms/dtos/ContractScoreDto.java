/*
 * Ties a float score to a client code, service type and contract code; Lombok supplies builder,
 * accessors and toString but no equals.
 */
package com.dortavik.cms.dtos;

import com.dortavik.cms.constants.ServiceType;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Data transfer class for a contract score.
 */
@Builder
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class ContractScoreDto {
  private String clientCode;
  private ServiceType serviceType;
  private String contractCode;
  /**
   * A boxed Float, so an unset score stays null rather than zero.
   */
  private Float score;
}
