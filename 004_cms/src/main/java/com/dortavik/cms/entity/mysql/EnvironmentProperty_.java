/*
 * Static metamodel exposing EnvironmentProperty attributes as typed handles, which the persistence
 * provider fills at startup.
 */
package com.dortavik.cms.entity.mysql;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * EnvironmentProperty Metamodel Class
 * Used By Criteria Builder
 */

@StaticMetamodel(value = EnvironmentProperty.class)
public abstract class EnvironmentProperty_ {

  public static volatile SingularAttribute<EnvironmentProperty, String> name;
  public static volatile SingularAttribute<EnvironmentProperty, Long> id;
  public static volatile SingularAttribute<EnvironmentProperty, Boolean> isActive;
  /**
   * The value is a String attribute, so Criteria comparisons on it are textual.
   */
  public static volatile SingularAttribute<EnvironmentProperty, String> value;

}
