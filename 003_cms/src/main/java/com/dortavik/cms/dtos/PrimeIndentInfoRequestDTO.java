/*
 * Carries the client, trip and vehicle attributes of an indent request as a mutable Lombok bean,
 * created by builder or either constructor.
 */
package com.dortavik.cms.dtos;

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
public class PrimeIndentInfoRequestDTO {
  private String cmsClientCode;
  private String clientType;
  private String tripType;
  private String vehicleType;
  private Integer vehicleLength;
  /**
   * Boxed Boolean, so it can be null as well as true or false when the caller leaves it unset.
   */
  private Boolean reefer;
  private String axle;
  private Double ladenWeightInTon;
}
