package com.dortavik.cms.repository.mongo;

import com.dortavik.cms.entity.mongo.ImportTemplate;

import org.springframework.data.mongodb.repository.MongoRepository;

/**
 * Plain Mongo repository for import templates; only inherited CRUD methods.
 */
public interface ImportTemplateRepo extends MongoRepository<ImportTemplate, String> {


}
