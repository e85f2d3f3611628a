// Stand-in for the maker's finance library: JPA static metamodel of State (filled by Hibernate at start).
package com.dortavik.finance.entity.mysql;

import com.dortavik.finance.constants.EntityType;
import com.dortavik.finance.entity.mysql.base.BaseEntity_;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(State.class)
public abstract class State_ extends BaseEntity_ {

  public static volatile SingularAttribute<State, String> code;
  public static volatile SingularAttribute<State, String> description;
  public static volatile SingularAttribute<State, EntityType> type;
}
