/*
 * Declares typed metamodel attributes for ParentClient, so Criteria queries can filter clients by
 * code, name, legal entity name or archive flag.
 */
package com.dortavik.cms.entity.mysql;

import com.dortavik.finance.entity.mysql.base.BaseAuditableEntity_;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ParentClient.class)
public abstract class ParentClient_ extends BaseAuditableEntity_ {
    public static volatile SingularAttribute<ParentClient, String> code;
    /**
     * Typed as the Boolean wrapper, so a query can test it with isTrue or isNull.
     */
    public static volatile SingularAttribute<ParentClient, Boolean> isArchived;
    public static volatile SingularAttribute<ParentClient, String> name;
    public static volatile SingularAttribute<ParentClient, String> legalEntityName;
}
