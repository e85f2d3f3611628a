/*
 * Pairs a client contract code with its ODA and OPA category strings; Lombok generates accessors,
 * constructors, a builder and toString.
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
public class OdaOpaDetailsDTO {
  private String clientContractCode;
  private String odaCategory;
  private String opaCategory;
}
