/*
 * Declares lookups of State records by description, by code, or by code with an entity type,
 * singly or as a list.
 */
package com.dortavik.cms.dao;

import com.dortavik.finance.constants.EntityType;
import com.dortavik.finance.entity.mysql.State;

import java.util.List;

public interface IStateDao {

  State getByDescription(String name);

  State getByCode(String code);

  State getByCodeAndType(String code, EntityType type);

  List<State> get(List<String> codes, EntityType type);
}
