/*
 * Declares int sequence counters keyed by a CMSEntityType and an identifier string, with calls
 * that advance the counter, set it, or add to it.
 */
package com.dortavik.cms.service;

import com.dortavik.cms.enums.CMSEntityType;

public interface SequenceService {

  int getAndUpdateNextSequence(CMSEntityType context,
      String identifier);

  void updateSequenceTo(CMSEntityType context,
      String identifier, int sequenceNumber);

  int getAndAddToSequence(CMSEntityType entityType,
      String identifier, int sequenceToAdd);


}
