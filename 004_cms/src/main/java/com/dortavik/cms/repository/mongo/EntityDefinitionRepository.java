/*
 * Spring Data MongoDB repository for EntityDefinition documents with String ids.
 */
package com.dortavik.cms.repository.mongo;

import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.entity.mongo.definition.EntityDefinition;
import com.dortavik.finance.constants.EntityType;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface EntityDefinitionRepository extends MongoRepository<EntityDefinition, String> {

  /**
   * Expects at most one match: entityType equal, businessType in the given list, isActive true and
   * isArchived false; several matches make Spring Data throw.
   */
  EntityDefinition findByEntityTypeAndBusinessTypeInAndIsActiveIsTrueAndIsArchivedIsFalse(EntityType entityType, List<ServiceType> businessType);

}
