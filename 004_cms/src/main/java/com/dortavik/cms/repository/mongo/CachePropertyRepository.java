/*
 * Spring Data MongoDB repository for CacheProperty documents with String ids, adding a derived
 * lookup of a single document by name.
 */
package com.dortavik.cms.repository.mongo;

import com.dortavik.cms.entity.mongo.CacheProperty;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface CachePropertyRepository extends MongoRepository<CacheProperty, String> {
  CacheProperty findByName(String name);
}
