package com.dortavik.cms.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

/**
 * Client search result; unknown properties are ignored, as richer client listings are read into it.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class ClientSearchDTO {
  private String code;
  private String name;
  private String legalEntityName;
  private String parentCode;
}
