/*
 * Holds four client strings, built with the Lombok builder and read through generated getters.
 */
package com.dortavik.cms.dtos;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Builder
public class OPCClientDTO {

  private String code;

  private String clientName;

  private String clientType;

  private String commodityNature;

}
