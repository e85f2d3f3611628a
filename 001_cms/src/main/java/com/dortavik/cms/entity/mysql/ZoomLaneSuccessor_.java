/*
 * JPA static metamodel for ZoomLaneSuccessor: the persistence provider fills each static attribute
 * at startup, and Criteria queries use them to refer to entity attributes with checked types
 * instead of string names. Its 19 attributes mirror the entity's 19 mapped fields, and any further
 * attributes are inherited from BaseEntity_.
 */
package com.dortavik.cms.entity.mysql;

import com.dortavik.cms.constants.LaneRateBasis;
import com.dortavik.cms.constants.ZoomLaneStatus;
import com.dortavik.finance.entity.mysql.base.BaseEntity_;

import java.math.BigDecimal;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

import org.joda.time.DateTime;

/**
 * Each field's name and type must match the entity attribute exactly, or the provider leaves that
 * field unset and queries using it fail.
 */
@StaticMetamodel(ZoomLaneSuccessor.class)
public abstract class ZoomLaneSuccessor_ extends BaseEntity_ {
  /**
   * Declared volatile because the provider writes these fields after class loading while query
   * code on other threads reads them.
   */
  public static volatile SingularAttribute<ZoomLaneSuccessor, Long> lastUpdatedBy;
  public static volatile SingularAttribute<ZoomLaneSuccessor, String> code;
  public static volatile SingularAttribute<ZoomLaneSuccessor, String> approvedBy;
  public static volatile SingularAttribute<ZoomLaneSuccessor, String> overlapHash;
  public static volatile SingularAttribute<ZoomLaneSuccessor, String> parentStandardLaneCode;
  public static volatile SingularAttribute<ZoomLaneSuccessor, Long> approvedAt;
  public static volatile SingularAttribute<ZoomLaneSuccessor, Boolean> isExpress;
  public static volatile SingularAttribute<ZoomLaneSuccessor, Double> cft;
  public static volatile SingularAttribute<ZoomLaneSuccessor, String> destinationCity;
  public static volatile SingularAttribute<ZoomLaneSuccessor, DateTime> expiryDate;
  public static volatile SingularAttribute<ZoomLaneSuccessor, BigDecimal> rate;
  public static volatile SingularAttribute<ZoomLaneSuccessor, Long> createdBy;
  public static volatile SingularAttribute<ZoomLaneSuccessor, String> clientContractCode;
  public static volatile SingularAttribute<ZoomLaneSuccessor, String> originCity;
  public static volatile SingularAttribute<ZoomLaneSuccessor, String> standardRateSnapshotId;
  public static volatile SingularAttribute<ZoomLaneSuccessor, LaneRateBasis> laneRateBasis;
  public static volatile SingularAttribute<ZoomLaneSuccessor, String> laneReference;
  public static volatile SingularAttribute<ZoomLaneSuccessor, DateTime> effectiveDate;
  public static volatile SingularAttribute<ZoomLaneSuccessor, ZoomLaneStatus> status;

}
