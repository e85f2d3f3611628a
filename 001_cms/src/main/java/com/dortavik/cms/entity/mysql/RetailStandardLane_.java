/*
 * Lists the JPA static metamodel attributes of RetailStandardLane for typed Criteria queries; the
 * provider fills them at startup, and base-entity attributes are inherited from BaseEntity_.
 */
package com.dortavik.cms.entity.mysql;

import com.dortavik.finance.entity.mysql.base.BaseEntity_;

import java.math.BigDecimal;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(RetailStandardLane.class)
public abstract class RetailStandardLane_ extends BaseEntity_ {

  public static volatile SingularAttribute<RetailStandardLane, String> destinationCity;
  public static volatile SingularAttribute<RetailStandardLane, String> code;
  public static volatile SingularAttribute<RetailStandardLane, BigDecimal> rate;
  public static volatile SingularAttribute<RetailStandardLane, Long> createdBy;
  public static volatile SingularAttribute<RetailStandardLane, String> originCity;
  /**
   * effectiveDate is a Long attribute, so date range predicates compare plain numbers.
   */
  public static volatile SingularAttribute<RetailStandardLane, Long> effectiveDate;
}
