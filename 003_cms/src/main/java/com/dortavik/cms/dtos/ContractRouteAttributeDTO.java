/*
 * Describes one route attribute by name, display name, value and sequence, linked by code to its
 * contract route; Lombok generates accessors and toString.
 */
package com.dortavik.cms.dtos;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Builder
@Setter
@Getter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class ContractRouteAttributeDTO {
  private String name;
  private String displayName;
  private String value;
  private Integer sequence;
  private String contractRouteCode;

}
