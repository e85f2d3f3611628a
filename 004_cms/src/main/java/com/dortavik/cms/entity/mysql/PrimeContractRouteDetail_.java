/*
 * Static JPA metamodel for the route detail entity. The provider fills these fields when the
 * persistence unit starts, and Criteria queries use them as type-checked handles on the detail's
 * columns.
 */
package com.dortavik.cms.entity.mysql;

import com.dortavik.finance.entity.mysql.base.BaseAuditableEntity_;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(PrimeContractRouteDetail.class)
public abstract class PrimeContractRouteDetail_ extends BaseAuditableEntity_ {

	public static volatile SingularAttribute<PrimeContractRouteDetail, String> contractNodeName;

	public static volatile SingularAttribute<PrimeContractRouteDetail, Integer> contractRouteSequence;

	public static volatile SingularAttribute<PrimeContractRouteDetail, String> contractNodeCode;

	/**
	 * A singular attribute for the many-to-one parent route, so a query can join from a detail to
	 * its route.
	 */
	public static volatile SingularAttribute<PrimeContractRouteDetail, PrimeContractRoute> primeContractRoute;

}
