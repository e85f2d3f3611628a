/*
 * Declares create, read, search and delete for parent clients. Most lookups return
 * ParentClientDTO, while getByCode and getParentClientsByCode return the ParentClient entity.
 */
package com.dortavik.cms.service;

import com.dortavik.cms.dtos.ParentClientDTO;
import com.dortavik.cms.entity.mysql.ParentClient;

import java.util.List;

public interface ParentClientService {

  ParentClientDTO createParentClient(ParentClientDTO parentClientDTO);

  ParentClientDTO getParentClientByCode(String code);

  ParentClient getByCode(String code);

  List<ParentClient> getParentClientsByCode(List<String> code);

  List<ParentClientDTO> getAll();

  List<ParentClientDTO> getByCodes(List<String> codes);

  List<ParentClientDTO> search(String searchValue);

  /**
   * Deletes by parent client code and returns nothing.
   */
  void deleteParentClient(String parentClientCode);
}
