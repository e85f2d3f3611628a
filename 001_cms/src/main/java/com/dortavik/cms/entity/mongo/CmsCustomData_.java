/*
 * Static metamodel for CmsCustomData, extending BaseMongoDoc_. The values field is a set-valued
 * attribute of String elements, while name and id are single-valued.
 */
package com.dortavik.cms.entity.mongo;

import com.dortavik.cms.entity.mongo.base.BaseMongoDoc_;

import javax.persistence.metamodel.SetAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(CmsCustomData.class)
public abstract class CmsCustomData_ extends BaseMongoDoc_ {

	public static volatile SetAttribute<CmsCustomData, String> values;
	public static volatile SingularAttribute<CmsCustomData, String> name;
	public static volatile SingularAttribute<CmsCustomData, String> id;

}
