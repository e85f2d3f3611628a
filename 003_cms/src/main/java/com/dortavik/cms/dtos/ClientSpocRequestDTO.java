/*
 * Request payload pairing a list of client codes with SPOC details; Lombok's @Data generates the
 * accessors.
 */
package com.dortavik.cms.dtos;

import java.util.List;

import lombok.Data;

@Data
public class ClientSpocRequestDTO {

  private List<String> clientCodes;
  private List<SpocDTO> spocDetails;
}
