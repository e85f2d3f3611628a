/*
 * Holds one typed key-value property with its service type, service category and active flag,
 * built with the builder or either constructor.
 */
package com.dortavik.cms.dtos;

import com.dortavik.cms.enums.DynamicPropertyType;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Builder
@ToString
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class DynamicPropertyDTO {
  private DynamicPropertyType type;
  private String key;
  private String value;
  private String serviceType;
  private String serviceCategory;
  /**
   * Boxed, so it may be null; Lombok names the accessors getIsActive and setIsActive.
   */
  private Boolean isActive;
}
