/*
 * Declares State lookups by code, filtered by an active flag or an EntityType, for one code or a
 * list of codes.
 */
package com.dortavik.cms.service;

import com.dortavik.finance.constants.EntityType;
import com.dortavik.finance.entity.mysql.State;

import java.util.List;

public interface StateService {
  /**
   * active is a boxed Boolean here but a primitive boolean in getByCodesAndType.
   */
  State getByCode(String code, Boolean active);
  State getByCodeAndType(String code, EntityType entityType);
  List<State> getByCodesAndType(List<String> codes, EntityType entityType, boolean active);
}
