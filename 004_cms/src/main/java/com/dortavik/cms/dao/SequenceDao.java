package com.dortavik.cms.dao;

import com.dortavik.cms.entity.mysql.Sequence;
import com.dortavik.cms.enums.CMSEntityType;

/**
 * Each counter is keyed by the pair of entity type and reference. updateSequence sets the value
 * outright; the other writers add to it.
 */
public interface SequenceDao {
  /**
   * This method fetches the max sequence number and updates it to (max sequence + 1)
   */
  int getAndUpdateNextSequence(CMSEntityType entityType, String reference);

  /**
   * save a new sequence entity
   */
  void save(Sequence sequence);

  /**
   * Update max sequence for an entity type and reference to the specified value
   */
  void updateSequence(CMSEntityType entityType, String entityReference, int value);

  /**
   * This method fetches the max sequence number and updates it to (max sequence + value)
   */
  int getAndAddToSequence(CMSEntityType entityType, String entityReference, int value);
}
