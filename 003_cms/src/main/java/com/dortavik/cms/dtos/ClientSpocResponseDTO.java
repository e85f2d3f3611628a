/*
 * Response payload that groups a list of SPOC details under each client code.
 */
package com.dortavik.cms.dtos;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class ClientSpocResponseDTO {

  /**
   * Starts as an empty list rather than null, so entries can be appended right away.
   */
  private List<ClientSpocsDTO> clientSpocsDTOs = new ArrayList<>();

  @Data
  public static class ClientSpocsDTO {
    private String clientCode;
    private List<SpocDTO> spocDTOs;
  }
}
