/*
 * JPA static metamodel for PrimeContractRouteDetail, filled by the provider at startup so Criteria
 * queries can name its columns with type checks.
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
	 * Typed to the parent entity, so a query can join from a detail to its route.
	 */
	public static volatile SingularAttribute<PrimeContractRouteDetail, PrimeContractRoute> primeContractRoute;
}
