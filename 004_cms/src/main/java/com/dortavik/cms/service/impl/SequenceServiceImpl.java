/*
 * Passes sequence requests straight to the sequence DAO, which reads and advances named counters
 * per entity type and key, and returns its results unchanged. Only getAndUpdateNextSequence opens
 * a transaction here; the set and add calls run without one at this level.
 */
package com.dortavik.cms.service.impl;

import com.dortavik.cms.dao.SequenceDao;
import com.dortavik.cms.enums.CMSEntityType;
import com.dortavik.cms.service.SequenceService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SequenceServiceImpl implements SequenceService {
  private static final Logger log = LoggerFactory.getLogger(SequenceServiceImpl.class);

  @Autowired private SequenceDao sequenceDao;

  @Override
  @Transactional
  public int getAndUpdateNextSequence(CMSEntityType entityType, String entityKey) {
    return sequenceDao.getAndUpdateNextSequence(entityType, entityKey);
  }

  @Override
  public void updateSequenceTo(CMSEntityType entityType, String key, int sequenceCount) {
    sequenceDao.updateSequence(entityType, key, sequenceCount);
  }

  @Override
  public int getAndAddToSequence(CMSEntityType entityType, String key, int addition) {
    return sequenceDao.getAndAddToSequence(entityType, key, addition);
  }
}
