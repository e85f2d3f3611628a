/*
 * Reads State records through the state DAO by code, optionally filtered by entity type, each call
 * inside a transaction. Two of the lookups can turn a missing result into a CMSException,
 * depending on a flag from the caller.
 */
package com.dortavik.cms.service.impl;

import com.dortavik.cms.constants.ResponseStatus;
import com.dortavik.cms.dao.IStateDao;
import com.dortavik.cms.exceptions.CMSException;
import com.dortavik.cms.service.StateService;
import com.dortavik.finance.constants.EntityType;
import com.dortavik.finance.entity.mysql.State;
import com.dortavik.finance.utils.CollectionUtils;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class StateServiceImpl implements StateService {

  @Autowired private IStateDao stateDao;

  @Override
  @Transactional
  public State getByCode(String code, Boolean required) {
    State state = stateDao.getByCode(code);
    // With required false a missing code returns null; with required true it is an internal error.
    if (state == null && required) {
      throw new CMSException(
          ResponseStatus.INTERNAL_ERROR.getErrorCode(),
          "State requested is not found in system. Contact support!");
    }
    return state;
  }

  @Override
  @Transactional
  public State getByCodeAndType(String code, EntityType entityType) {
    // Returns whatever the DAO gives, null included, with no not-found check.
    return stateDao.getByCodeAndType(code, entityType);
  }

  @Override
  @Transactional
  public List<State> getByCodesAndType(
      List<String> code, EntityType entityType, boolean failOnNoResult) {
    List<State> states = stateDao.get(code, entityType);
    // A null or empty result fails only when failOnNoResult is set, as a bad request; otherwise it
    // is returned as is.
    if (CollectionUtils.isEmpty(states) && failOnNoResult) {
      throw new CMSException(
          ResponseStatus.BAD_REQUEST.getErrorCode(),
          "No status of types " + code + " found for entity " + entityType);
    }
    return states;
  }
}
