/*
 * JPA static metamodel for PrimeContractRouteAttribute, exposing its five attributes as typed
 * handles for Criteria queries. The JPA provider fills these static fields at startup, and the
 * audit attributes are inherited from BaseAuditableEntity_.
 */
package com.dortavik.cms.entity.mysql;

import com.dortavik.finance.entity.mysql.base.BaseAuditableEntity_;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(PrimeContractRouteAttribute.class)
public abstract class PrimeContractRouteAttribute_ extends BaseAuditableEntity_ {
	public static volatile SingularAttribute<PrimeContractRouteAttribute, Integer> sequence;
	public static volatile SingularAttribute<PrimeContractRouteAttribute, String> displayName;
	public static volatile SingularAttribute<PrimeContractRouteAttribute, String> name;
	public static volatile SingularAttribute<PrimeContractRouteAttribute, String> primeContractRouteCode;
	public static volatile SingularAttribute<PrimeContractRouteAttribute, String> value;
}
