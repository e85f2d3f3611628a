/*
 * Static JPA metamodel for JodaDateTimeAsMillis; the persistence provider fills its mutable
 * attribute reference for typed criteria queries.
 */
package com.dortavik.cms.entity.hibernate.usertype;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(JodaDateTimeAsMillis.class)
public abstract class JodaDateTimeAsMillis_ {
    public static volatile SingularAttribute<JodaDateTimeAsMillis, Boolean> mutable;
}
