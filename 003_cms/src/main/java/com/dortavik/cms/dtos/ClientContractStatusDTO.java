/*
 * Pairs a client code with its current contract status; @Data adds accessors, equals, hashCode and
 * toString.
 */
package com.dortavik.cms.dtos;

import com.dortavik.cms.constants.ContractStatus;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ClientContractStatusDTO {

  private String clientCode;

  private ContractStatus currentStatus;
}
