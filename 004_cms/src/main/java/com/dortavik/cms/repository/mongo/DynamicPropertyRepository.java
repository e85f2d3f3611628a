/*
 * Spring Data MongoDB repository for DynamicProperty documents with String ids; it has only the
 * inherited CRUD and paging methods.
 */
package com.dortavik.cms.repository.mongo;

import com.dortavik.cms.entity.mongo.DynamicProperty;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface DynamicPropertyRepository extends MongoRepository<DynamicProperty, String> {}
