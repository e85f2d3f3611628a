/*
 * Describes one input field held inside an entity definition: its label, input and Java types,
 * options, validations and score evaluators. Components nest through childComponents, which has
 * the same map shape as EntityDefinition.components.
 */
package com.dortavik.cms.entity.mongo.definition;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import org.springframework.data.mongodb.core.mapping.Field;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(of = "name", callSuper = false)
public class EntityComponent {

  @Field private String displayLabelName;

  @Field private String name;

  @Field private String toolTip;

  @Field private Short defaultOptionNumber;

  @Field private String optionsUrl;

  @Field private List<Option> options;

  @Field private List<ScoreEvaluator> scoreEvaluators;

  /**
   * New components default to mandatory and active unless these are set otherwise.
   */
  @Field private Boolean isMandatory = true;

  @Field private List<FieldValidation> validations;

  @Field private String inputType;

  @Field private String javaType;

  @Field Map<Short, List<EntityComponent>> childComponents;

  @Field private Boolean isActive = true;
}
