/*
 * Metamodel constants for ClonedRouteStatus, pairing an original and a cloned route code with a
 * PrimeContractRouteStatus so Criteria queries can look up a status by either code.
 */
package com.dortavik.cms.entity.mysql;

import com.dortavik.cms.constants.PrimeContractRouteStatus;
import com.dortavik.finance.entity.mysql.base.BaseAuditableEntity_;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ClonedRouteStatus.class)
public abstract class ClonedRouteStatus_ extends BaseAuditableEntity_ {

  public static volatile SingularAttribute<ClonedRouteStatus, String> originalRouteCode;
  public static volatile SingularAttribute<ClonedRouteStatus, String> clonedRouteCode;
  public static volatile SingularAttribute<ClonedRouteStatus, PrimeContractRouteStatus> status;
	
}
