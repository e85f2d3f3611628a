/*
 * Mongo document in the entity_definition collection that describes a multi-step form for an
 * entity type: step metadata plus the components grouped under Short keys.
 */
package com.dortavik.cms.entity.mongo.definition;

import com.dortavik.cms.entity.mongo.base.BaseMongoDoc;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Document(collection = "entity_definition")
@ToString
public class EntityDefinition extends BaseMongoDoc {

  @Field private List<String> businessType;

  @Field private String entityType;

  @Field private Short numberOfSteps;

  @Field private List<EntityStep> steps;

  @Field private Map<Short, List<EntityComponent>> components;

  /**
   * A definition built with the no-arg constructor starts active and not archived, while the
   * all-args constructor takes both flags from its arguments.
   */
  @Field private Boolean isActive = true;

  @Field private Boolean isArchived = false;
}
