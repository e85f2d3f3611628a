/*
 * Static metamodel for ZoomBoxDimension, giving Criteria queries typed handles for its columns.
 * Audit attributes come from BaseAuditableEntity_, and the provider assigns every field when the
 * persistence unit starts.
 */
package com.dortavik.cms.entity.mysql;

import com.dortavik.cms.constants.ZoomBoxDimensionStatus;
import com.dortavik.finance.entity.mysql.base.BaseAuditableEntity_;

import java.math.BigDecimal;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

import org.joda.time.DateTime;

@StaticMetamodel(ZoomBoxDimension.class)
public abstract class ZoomBoxDimension_ extends BaseAuditableEntity_ {

  public static volatile SingularAttribute<ZoomBoxDimension, DateTime> expiryDate;
  public static volatile SingularAttribute<ZoomBoxDimension, BigDecimal> chargeWeight;
  public static volatile SingularAttribute<ZoomBoxDimension, String> code;
  public static volatile SingularAttribute<ZoomBoxDimension, BigDecimal> breadth;
  public static volatile SingularAttribute<ZoomBoxDimension, String> clientContractCode;
  public static volatile SingularAttribute<ZoomBoxDimension, BigDecimal> length;
  public static volatile SingularAttribute<ZoomBoxDimension, String> approvedBy;
  public static volatile SingularAttribute<ZoomBoxDimension, Long> approvedAt;
  /**
   * Together with length, breadth and height, this names the fields the entity's equals compares;
   * as a DateTime attribute, range predicates take Joda values.
   */
  public static volatile SingularAttribute<ZoomBoxDimension, DateTime> effectiveDate;
  /**
   * Predicates on status compare against ZoomBoxDimensionStatus constants.
   */
  public static volatile SingularAttribute<ZoomBoxDimension, ZoomBoxDimensionStatus> status;
  public static volatile SingularAttribute<ZoomBoxDimension, BigDecimal> height;

}
