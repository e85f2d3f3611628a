/*
 * Spring Data Mongo persists ImportLog documents keyed by String id, with no custom queries.
 */
package com.dortavik.cms.repository.mongo;

import com.dortavik.cms.entity.mongo.ImportLog;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface ImportLogRepo extends MongoRepository<ImportLog, String> {

}
