/*
 * Spring Data MongoDB repository for StandardLaneRateSnapshot documents, looked up by cft and
 * service type, by id, or paged per service type.
 */
package com.dortavik.cms.repository.mongo;

import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.entity.mongo.StandardLaneRateSnapshot;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.transaction.annotation.Transactional;

public interface StandardLaneRateSnapshotRepository
    extends MongoRepository<StandardLaneRateSnapshot, String> {

  /**
   * Top limits the result to one, so the list holds at most the newest snapshot by
   * createdTimestamp.
   */
  List<StandardLaneRateSnapshot> findTopByCftEqualsAndServiceTypeEqualsOrderByCreatedTimestampDesc(
      Integer cft, ServiceType serviceType);

  List<StandardLaneRateSnapshot> findByCftEqualsAndServiceTypeEqualsOrderByCreatedTimestampDesc(
      Integer cft, ServiceType serviceType);

  /**
   * The read prefix derives the same id query as the find variant below, here marked as a
   * read-only transaction.
   */
  @Transactional(readOnly = true)
  StandardLaneRateSnapshot readDistinctById(String snapshotId);

  StandardLaneRateSnapshot findDistinctById(String snapshotId);

  StandardLaneRateSnapshot findByCftAndServiceType(Integer cft, ServiceType serviceType);

  Page<StandardLaneRateSnapshot> findByServiceType(ServiceType serviceType, Pageable page);
}
