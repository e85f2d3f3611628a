/*
 * Pairs a score-logic string with the Double score it carries.
 */
package com.dortavik.cms.entity.mongo.definition;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class ScoreEvaluator {

  private String scoreLogic;

  private Double score;
}
