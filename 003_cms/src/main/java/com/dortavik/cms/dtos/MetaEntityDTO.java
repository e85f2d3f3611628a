/*
 * Pairs a display label with a value; the constructor is package-private, so outside code uses the
 * builder.
 */
package com.dortavik.cms.dtos;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Getter
@Setter
public class MetaEntityDTO {

  private String displayValue;
  private String value;

}
