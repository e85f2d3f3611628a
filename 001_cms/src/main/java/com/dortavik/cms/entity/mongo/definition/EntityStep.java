/*
 * Display data for one step: its number, label and icon name.
 */
package com.dortavik.cms.entity.mongo.definition;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class EntityStep {

  private Short stepNumber;

  private String labelDisplayName;

  private String iconName;
}
