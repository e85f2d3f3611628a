/*
 * Pairs a ContractRequestDTO with a ClientContractDTO; Lombok's Data bases equals and hashCode on
 * both.
 */
package com.dortavik.cms.dtos;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ContractResponseDTO {

  private ContractRequestDTO contractRequestDTO;
  private ClientContractDTO clientContractDTO;

}
