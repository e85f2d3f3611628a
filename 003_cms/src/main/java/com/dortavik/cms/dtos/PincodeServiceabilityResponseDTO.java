/*
 * Carries a pincode serviceability result as a mutable Lombok bean with value-based equals and
 * hashCode, built through the builder or the all-args constructor in field order.
 */
package com.dortavik.cms.dtos;

import com.dortavik.zoom.datastore.enums.PincodeServiceType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Pincode serviceability response.
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class PincodeServiceabilityResponseDTO {

  /**
   * Boxed types, so a field left unset stays null rather than zero.
   */
  private Integer chargeBucket;
  private Integer extraTAT;
  private PincodeServiceType pincodeServiceType;
  private String odaOpaCategory;
}
