/*
 * JPA static metamodel for ClientProperties, giving typed attribute references that the provider
 * fills for criteria queries, alongside those inherited from BaseMongoDoc_.
 */
package com.dortavik.cms.entity.mongo;

import com.dortavik.cms.entity.mongo.base.BaseMongoDoc_;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ClientProperties.class)
public abstract class ClientProperties_ extends BaseMongoDoc_ {
	public static volatile SingularAttribute<ClientProperties, String>clientCode;    
	public static volatile SingularAttribute<ClientProperties, String> oldClientCode;   
	public static volatile SingularAttribute<ClientProperties, String> id;   
	/**
	 * Declared as Boolean because metamodel attributes use the wrapper type for the entity's
	 * primitive boolean field.
	 */
	public static volatile SingularAttribute<ClientProperties, Boolean>routeCodeMandatory;
}
