/*
 * Spring Data MongoDB repository for ClientProperties documents, adding a derived query that
 * returns one document matching oldClientCode.
 */
package com.dortavik.cms.repository.mongo;

import com.dortavik.cms.entity.mongo.ClientProperties;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface ClientPropertiesRepository extends MongoRepository<ClientProperties, String> {
  ClientProperties findByOldClientCode(String oldClientCode);
}
