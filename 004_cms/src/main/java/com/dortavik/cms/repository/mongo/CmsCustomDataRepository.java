/*
 * Finds one CmsCustomData by name: null when none match, an exception when several do.
 */
package com.dortavik.cms.repository.mongo;

import com.dortavik.cms.entity.mongo.CmsCustomData;

import org.springframework.data.mongodb.repository.MongoRepository;

/**
 * get CMS Custom data from MongoDB
 */
public interface CmsCustomDataRepository extends MongoRepository<CmsCustomData, String> {
  CmsCustomData findByName(String name);
}
