package com.dortavik.cms.dtos;

import lombok.Data;

/**
 * Client code and name, filled by alias from a native query.
 */
@Data
public class ClientNameMappingDTO {
  private String code;
  private String name;
}
