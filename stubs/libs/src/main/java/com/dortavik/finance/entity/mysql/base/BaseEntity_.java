// Stand-in for the maker's finance library: JPA static metamodel of BaseEntity (filled by Hibernate at start).
package com.dortavik.finance.entity.mysql.base;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

import org.joda.time.DateTime;

@StaticMetamodel(BaseEntity.class)
public abstract class BaseEntity_ {

  public static volatile SingularAttribute<BaseEntity, Long> id;
  public static volatile SingularAttribute<BaseEntity, Boolean> isActive;
  public static volatile SingularAttribute<BaseEntity, DateTime> createdTimestamp;
  public static volatile SingularAttribute<BaseEntity, DateTime> updatedTimestamp;
}
