// Stand-in for the maker's finance library: a requested (or done) state change of an entity.
package com.dortavik.finance.pojo;

import com.dortavik.finance.constants.EntityType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class EntityAction {

  private String entityCode;
  private EntityType entityType;
  /** Null when the entity is created. */
  private String fromStateCode;
  private String toStateCode;
  private String remarks;
}
