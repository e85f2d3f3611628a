/*
 * Gathers contracts in a map keyed by code, created on the first add, and returns them as a list.
 */
package com.dortavik.cms.dtos;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@ToString
@Setter
public class ClientContractDTOList implements Serializable {

  private Map<String, ClientContractDTO> clientContractDTOS;

  /**
   * Returns a fresh copy of the values, so editing it leaves the map unchanged; an unset map gives
   * an empty list.
   */
  public List<ClientContractDTO> getClientContractDTOS() {
    if (clientContractDTOS == null) {
      return new ArrayList<>();
    }
    return new ArrayList<>(clientContractDTOS.values());
  }

  public void add(ClientContractDTO clientContractDTO) {
    if (clientContractDTOS == null) {
      clientContractDTOS = new HashMap<>();
    }
    // Replaces any earlier contract with the same code.
    clientContractDTOS.put(clientContractDTO.getCode(),clientContractDTO);
  }

}
