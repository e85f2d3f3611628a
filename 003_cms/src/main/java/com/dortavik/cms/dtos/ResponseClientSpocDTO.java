/*
 * Wraps a list of client SPOC entries with hand-written accessors in place of Lombok getters and
 * setters.
 */
package com.dortavik.cms.dtos;

import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Builder
public class ResponseClientSpocDTO {
  /**
   * Package-private, so same-package code can read it directly; the setter stores the given
   * reference without copying it.
   */
  List<ClientDTO.ClientSpocDTO> clientSpocDTOList;

  public List<ClientDTO.ClientSpocDTO>  getClientSpocDTOList() { return clientSpocDTOList; }

  public void setClientSpocDTOList(List<ClientDTO.ClientSpocDTO> clientSpocDTOList) { this.clientSpocDTOList = clientSpocDTOList; }

}
