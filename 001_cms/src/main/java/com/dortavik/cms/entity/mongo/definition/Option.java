/*
 * One selectable choice for a component: its number, display text and value.
 */
package com.dortavik.cms.entity.mongo.definition;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class Option {

  private Short optionNumber;

  private String displayValue;

  private String value;
}
