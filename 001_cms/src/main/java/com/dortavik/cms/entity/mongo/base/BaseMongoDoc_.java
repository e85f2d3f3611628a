/*
 * JPA static metamodel for BaseMongoDoc, giving typed handles to its audit fields for criteria
 * queries.
 */
package com.dortavik.cms.entity.mongo.base;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(BaseMongoDoc.class)
public abstract class BaseMongoDoc_ {
	/**
	 * A JPA provider fills these static fields at startup; until then they stay null.
	 */
	public static volatile SingularAttribute<BaseMongoDoc, Long> createdAt;
	public static volatile SingularAttribute<BaseMongoDoc, String> updatedBy;
	public static volatile SingularAttribute<BaseMongoDoc, String> createdBy;
	public static volatile SingularAttribute<BaseMongoDoc, Long> updatedAt;

}
