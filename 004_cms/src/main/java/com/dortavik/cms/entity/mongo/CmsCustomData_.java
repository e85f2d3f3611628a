/*
 * JPA static metamodel for CmsCustomData, exposing typed references to its id, name and set of
 * string values for criteria queries.
 */
package com.dortavik.cms.entity.mongo;

import com.dortavik.cms.entity.mongo.base.BaseMongoDoc_;

import javax.persistence.metamodel.SetAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(CmsCustomData.class)
public abstract class CmsCustomData_ extends BaseMongoDoc_ {
	/**
	 * SetAttribute marks values as a collection of strings held as a set.
	 */
	public static volatile SetAttribute<CmsCustomData, String> values;
	public static volatile SingularAttribute<CmsCustomData, String> name;
	public static volatile SingularAttribute<CmsCustomData, String> id;
}
