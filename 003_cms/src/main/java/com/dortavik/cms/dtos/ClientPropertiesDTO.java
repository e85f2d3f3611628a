/*
 * Holds a client code, a previous client code and a flag saying whether a route code is mandatory.
 */
package com.dortavik.cms.dtos;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.hibernate.validator.constraints.NotBlank;
import javax.validation.constraints.NotNull;

@Builder
@ToString
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
public class ClientPropertiesDTO {

  @NotBlank private String clientCode;

  @NotBlank private String oldClientCode;

  /**
   * A primitive boolean cannot be null, so an omitted value reads as false.
   */
  @NotNull private boolean routeCodeMandatory;
}
