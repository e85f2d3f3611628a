/*
 * Static metamodel mirroring ClientProperties, with one typed attribute per declared field.
 * Attributes inherited from the base document come from BaseMongoDoc_, and these fields stay null
 * until a JPA provider initializes the metamodel.
 */
package com.dortavik.cms.entity.mongo;

import com.dortavik.cms.entity.mongo.base.BaseMongoDoc_;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ClientProperties.class)
public abstract class ClientProperties_ extends BaseMongoDoc_ {

    public static volatile SingularAttribute<ClientProperties, String> clientCode;
    public static volatile SingularAttribute<ClientProperties, String> oldClientCode;

    public static volatile SingularAttribute<ClientProperties, String> id;
    public static volatile SingularAttribute<ClientProperties, Boolean> routeCodeMandatory;
    public static volatile SingularAttribute<ClientProperties, String> username;
}
