/*
 * Spring Data MongoDB repository for LaneImportStatus documents.
 */
package com.dortavik.cms.repository.mongo;

import com.dortavik.cms.entity.mongo.LaneImportStatus;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface LaneImportStatusRepository extends MongoRepository<LaneImportStatus, String> {
  LaneImportStatus findByImportIdAndPartition(String importId, int partition);

  /**
   * Returns statuses whose emailSent is false and whose updatedAt is strictly below the given
   * epoch value.
   */
  List<LaneImportStatus> findByEmailSentIsFalseAndUpdatedAtLessThan(Long epochTimeStamp);
}
