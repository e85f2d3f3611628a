package com.dortavik.cms.repository.mongo;

import com.dortavik.cms.constants.ImportType;
import com.dortavik.cms.entity.mongo.ImportTemplate;

import org.springframework.data.mongodb.repository.MongoRepository;

/**
 * Mongo repository for import templates, one template per import type.
 */
public interface ImportTemplateRepo extends MongoRepository<ImportTemplate, String> {

  ImportTemplate findByType(ImportType type);

}
