/*
 * Static JPA metamodel for ZoomLane, filled in by the persistence provider and used to refer to
 * its attributes in Criteria queries with checked types. It declares 13 attributes, and any
 * further attributes come from BaseAuditableEntity_.
 */
package com.dortavik.cms.entity.mysql;

import com.dortavik.cms.constants.LaneRateBasis;
import com.dortavik.cms.constants.ZoomLaneStatus;
import com.dortavik.finance.entity.mysql.base.BaseAuditableEntity_;

import java.math.BigDecimal;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

import org.joda.time.DateTime;

/**
 * Unlike ZoomLaneSuccessor_, it has no approval, lane reference, overlap hash or user-id
 * attributes.
 */
@StaticMetamodel(ZoomLane.class)
public abstract class ZoomLane_ extends BaseAuditableEntity_ {
	public static volatile SingularAttribute<ZoomLane, String> code;
	public static volatile SingularAttribute<ZoomLane, String> parentStandardLaneCode;
	public static volatile SingularAttribute<ZoomLane, Boolean> isExpress;
	public static volatile SingularAttribute<ZoomLane, Double> cft;
	public static volatile SingularAttribute<ZoomLane, String> destinationCity;
	public static volatile SingularAttribute<ZoomLane, DateTime> expiryDate;
	public static volatile SingularAttribute<ZoomLane, BigDecimal> rate;
	public static volatile SingularAttribute<ZoomLane, String> clientContractCode;
	public static volatile SingularAttribute<ZoomLane, String> originCity;
	public static volatile SingularAttribute<ZoomLane, String> standardRateSnapshotId;
	public static volatile SingularAttribute<ZoomLane, LaneRateBasis> laneRateBasis;
	public static volatile SingularAttribute<ZoomLane, DateTime> effectiveDate;
	public static volatile SingularAttribute<ZoomLane, ZoomLaneStatus> status;
}
