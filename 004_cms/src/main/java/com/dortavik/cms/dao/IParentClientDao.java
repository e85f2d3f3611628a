/*
 * Declares storage for parent clients: save, delete by code, and read one by code, several by
 * codes, all, or by search text.
 */
package com.dortavik.cms.dao;

import com.dortavik.cms.entity.mysql.ParentClient;

import java.util.List;

public interface IParentClientDao {

  ParentClient save(ParentClient parentClient);

  ParentClient getByCode(String code);

  List<ParentClient> getAll();

  List<ParentClient> getByCodes(List<String> codes);
  
  List<ParentClient> search(String query);

  void delete(String code);
}
