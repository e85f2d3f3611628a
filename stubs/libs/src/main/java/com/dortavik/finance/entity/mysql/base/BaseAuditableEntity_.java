// Stand-in for the maker's finance library: JPA static metamodel of BaseAuditableEntity (filled by Hibernate at start).
package com.dortavik.finance.entity.mysql.base;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(BaseAuditableEntity.class)
public abstract class BaseAuditableEntity_ extends BaseEntity_ {

  public static volatile SingularAttribute<BaseAuditableEntity, Long> createdBy;
  public static volatile SingularAttribute<BaseAuditableEntity, Long> lastUpdatedBy;
  public static volatile SingularAttribute<BaseAuditableEntity, Integer> recordVersionNumber;
}
