/*
 * Transactional service layer over IParentClientDao. Writes convert the DTO to an entity, save it
 * and convert the saved entity back. Most reads return DTOs in new mutable ArrayLists; getByCode
 * and getParentClientsByCode return entities as the DAO gives them.
 */
package com.dortavik.cms.service.impl;

import com.google.common.collect.Lists;
import com.dortavik.cms.converter.impl.ParentClientConverter;
import com.dortavik.cms.dao.IParentClientDao;
import com.dortavik.cms.dtos.ParentClientDTO;
import com.dortavik.cms.entity.mysql.ParentClient;
import com.dortavik.cms.service.ParentClientService;
import com.dortavik.finance.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ParentClientServiceImpl implements ParentClientService {

  private static final Logger LOG = LoggerFactory.getLogger(ParentClientServiceImpl.class);

  @Autowired private IParentClientDao parentClientDao;

  @Autowired private ParentClientConverter parentClientConverter;

  @Override
  @Transactional
  public ParentClientDTO createParentClient(ParentClientDTO parentClientDTO) {
    ParentClient parentClient = parentClientConverter.convertTo(parentClientDTO);
    // The DTO returned is built from the entity that save returns, so values set during save reach
    // the caller.
    parentClient = parentClientDao.save(parentClient);
    return parentClientConverter.convertFrom(parentClient);
  }

  @Override
  @Transactional
  public ParentClientDTO getParentClientByCode(String parentClientCode) {
    return parentClientConverter.convertFrom(parentClientDao.getByCode(parentClientCode));
  }

  @Override
  @Transactional
  public ParentClient getByCode(String code) {
    return parentClientDao.getByCode(code);
  }

  @Override
  public List<ParentClient> getParentClientsByCode(List<String> codes) {
    return parentClientDao.getByCodes(codes);
  }

  @Override
  @Transactional
  public List<ParentClientDTO> getAll() {
    // Lists.newArrayList copies the converter's result into a new ArrayList that the caller can
    // modify.
    return Lists.newArrayList(parentClientConverter.convertListFrom(parentClientDao.getAll()));
  }

  @Override
  @Transactional
  public List<ParentClientDTO> getByCodes(List<String> codes) {
    // An empty code list returns a new empty list without calling the DAO.
    if (CollectionUtils.isEmpty(codes)) {
      return new ArrayList<>(0);
    }
    return Lists.newArrayList(
        parentClientConverter.convertListFrom(parentClientDao.getByCodes(codes)));
  }

  @Override
  @Transactional
  public List<ParentClientDTO> search(String pattern) {
    return Lists.newArrayList(
        parentClientConverter.convertListFrom(parentClientDao.search(pattern)));
  }

  @Override
  @Transactional
  public void deleteParentClient(String parentClientCode) {
    parentClientDao.delete(parentClientCode);
  }
}
