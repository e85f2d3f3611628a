/*
 * Loads the active, non-archived entity definition for an entity type whose business types include
 * the given one, then flattens its component tree. The flatten methods call each other
 * recursively: every component list is replaced by one list holding each component and all of its
 * descendants. Nested child maps are cleared as their children are collected. The returned
 * definition is the repository's object, modified in place.
 */
package com.dortavik.cms.service.impl;

import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.entity.mongo.definition.EntityComponent;
import com.dortavik.cms.entity.mongo.definition.EntityDefinition;
import com.dortavik.cms.repository.mongo.EntityDefinitionRepository;
import com.dortavik.cms.service.EntityDefinitionService;
import com.dortavik.finance.constants.EntityType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class EntityDefinitionServiceImpl implements EntityDefinitionService {

  private static final Logger log = LoggerFactory.getLogger(EntityDefinitionServiceImpl.class);


  @Autowired
  private EntityDefinitionRepository entityDefinitionRepository;

  @Override
  public EntityDefinition getEntityDefinition(ServiceType businessType, EntityType entityType) {
    EntityDefinition definition = entityDefinitionRepository
        .findByEntityTypeAndBusinessTypeInAndIsActiveIsTrueAndIsArchivedIsFalse(entityType,
            Arrays.asList(businessType));
    // A missing definition is passed through as null without flattening.
    return null == definition ? null : flattenEntityDefinition(definition);
  }

  private EntityDefinition flattenEntityDefinition(EntityDefinition definition) {
    definition.getComponents().replaceAll((k, v) -> flattenComponentsList(v));
    return definition;
  }

  private List<EntityComponent> flattenComponentsList(List<EntityComponent> entityComponents) {
    // The HashSet drops components that are equal under EntityComponent's equals and hashCode, and
    // the resulting list does not keep the stored order.
    Set<EntityComponent> result = new HashSet<>();
    entityComponents.forEach(c -> result.addAll(flattenComponent(c)));
    return new ArrayList<>(result);
  }

  private List<EntityComponent> flattenComponent(EntityComponent component) {
    List<EntityComponent> result = new ArrayList<>();
    result.add(component);
    // Components with a null or empty child map are returned as they are, map untouched.
    if (CollectionUtils.isEmpty(component.getChildComponents())) {
      return result;
    }
    component.getChildComponents().forEach((k, v) -> result.addAll(flattenComponentsList(v)));
    // The map is cleared after its children are collected, so the flat list has no nesting; e.g. A
    // holding B holding C yields A, B and C, with A's and B's child maps null.
    component.setChildComponents(null);
    return result;
  }
}
