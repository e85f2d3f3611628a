/*
 * Holds an email and name, built through Lombok's generated builder and accessors.
 */
package com.dortavik.cms.dtos;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Builder
public class ClientSquadDTO {
  private String email;
  private String name;
}
