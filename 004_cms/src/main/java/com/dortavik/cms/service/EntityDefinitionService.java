/*
 * Declares one lookup that resolves an EntityDefinition from a ServiceType together with an
 * EntityType; both arguments are needed.
 */
package com.dortavik.cms.service;

import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.entity.mongo.definition.EntityDefinition;
import com.dortavik.finance.constants.EntityType;

public interface EntityDefinitionService {

  EntityDefinition getEntityDefinition(ServiceType serviceType, EntityType entityType);

}
