/*
 * Holds a serviceability result; its all-args constructor is package-private, so code outside this
 * package creates it through the Lombok builder.
 */
package com.dortavik.cms.dtos;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

@Data
@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class ClientPincodeServiceabilityResponseDTO {

  private Integer chargeBucket;

  private Integer extraTAT;

  private String odaOpaType;

  private String odaOpaCategory;
}
