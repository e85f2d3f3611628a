/*
 * Spring Data MongoDB repository for OULaneRequest documents with String ids.
 */
package com.dortavik.cms.repository.mongo;

import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.entity.mongo.OULaneRequest;
import com.dortavik.cms.enums.OULaneRequestStatus;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface OULaneRequestRepository extends MongoRepository<OULaneRequest, String> {
  /**
   * Matches requestedBy and serviceType exactly and status against any listed value; an empty
   * status list matches nothing.
   */
  List<OULaneRequest> findByRequestedByEqualsAndServiceTypeEqualsAndStatusIn(
      String requestedBy, ServiceType serviceType,
      List<OULaneRequestStatus> status);
}
