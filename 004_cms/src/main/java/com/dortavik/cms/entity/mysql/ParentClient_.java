/*
 * Static JPA metamodel for ParentClient, with one typed handle per column declared on that entity;
 * inherited attributes come from BaseAuditableEntity_.
 */
package com.dortavik.cms.entity.mysql;

import com.dortavik.finance.entity.mysql.base.BaseAuditableEntity_;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ParentClient.class)
public abstract class ParentClient_ extends BaseAuditableEntity_ {

  public static volatile SingularAttribute<ParentClient, String> code;
  /**
   * Boolean handle for is_archived, usable to filter archived rows out of queries.
   */
  public static volatile SingularAttribute<ParentClient, Boolean> isArchived;
  public static volatile SingularAttribute<ParentClient, String> name;
  public static volatile SingularAttribute<ParentClient, String> legalEntityName;
}
