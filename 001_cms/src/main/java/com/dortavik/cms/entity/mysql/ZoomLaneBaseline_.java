/*
 * Declares the JPA static metamodel for ZoomLaneBaseline, with one typed attribute per mapped
 * field. Criteria queries use these attributes to reference the columns with type checking.
 */
package com.dortavik.cms.entity.mysql;

import com.dortavik.cms.enums.LaneBaselineType;
import com.dortavik.finance.entity.mysql.base.BaseAuditableEntity_;

import java.math.BigDecimal;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * Static metamodel for ZoomLaneBaseline
 */
@StaticMetamodel(ZoomLaneBaseline.class)
public abstract class ZoomLaneBaseline_ extends BaseAuditableEntity_ {

  /**
   * The persistence provider fills these fields at startup, so they stay null until it has done
   * so.
   */
  public static volatile SingularAttribute<ZoomLaneBaseline, LaneBaselineType> type;
  public static volatile SingularAttribute<ZoomLaneBaseline, String> origin;
  public static volatile SingularAttribute<ZoomLaneBaseline, String> destination;
  public static volatile SingularAttribute<ZoomLaneBaseline, Double> cft;
  public static volatile SingularAttribute<ZoomLaneBaseline, BigDecimal> rate;
}
