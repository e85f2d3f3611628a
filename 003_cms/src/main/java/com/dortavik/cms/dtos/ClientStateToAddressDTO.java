/*
 * Maps each state string to a list of client addresses, using a plain getter and setter.
 */
package com.dortavik.cms.dtos;

import com.dortavik.cms.dtos.ClientDTO.ClientAddressDTO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClientStateToAddressDTO {
  /**
   * Starts as an empty map rather than null; the setter swaps in the given map itself without
   * copying it.
   */
  private Map<String, List<ClientAddressDTO>> stateToAddresses = new HashMap<>(0);

  public Map<String, List<ClientAddressDTO>> getStateToAddresses() {
    return stateToAddresses;
  }

  public void setStateToAddresses(Map<String, List<ClientAddressDTO>> stateToAddresses) {
    this.stateToAddresses = stateToAddresses;
  }
}
