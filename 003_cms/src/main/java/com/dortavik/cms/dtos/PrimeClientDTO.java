/*
 * Holds a prime client's identity and business type. Lombok supplies accessors, a builder and both
 * constructors but no equals, so two instances compare by reference.
 */
package com.dortavik.cms.dtos;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Data transfer object for a prime client.
 */
@Builder
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class PrimeClientDTO {

  private Long id;

  private String code;

  private String displayClientCode;

  private String clientName;

  private String businessType;
}
