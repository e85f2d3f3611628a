// Stand-in for the maker's finance library: one recorded state change of an entity.
package com.dortavik.finance.dto;

import lombok.Data;

@Data
public class EntityActionLedgerDTO {

  private Long id;
  private String entityCode;
  private String entityType;
  private String fromStateCode;
  private String fromStateName;
  private String toStateCode;
  private String toStateName;
  private String createdBy;
  private Long createdTimestamp;
  private String remarks;
}
