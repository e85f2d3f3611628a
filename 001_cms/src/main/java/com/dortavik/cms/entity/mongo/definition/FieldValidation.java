/*
 * Holds one validation rule for a component: a validator string and the message attached to it.
 */
package com.dortavik.cms.entity.mongo.definition;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class FieldValidation {

  private String validator;

  private String validationMessage;
}
