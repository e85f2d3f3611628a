/*
 * Static JPA metamodel for JodaLocalTimeAsMillis, giving its Boolean mutable attribute a typed
 * reference for criteria queries.
 */
package com.dortavik.cms.entity.hibernate.usertype;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(JodaLocalTimeAsMillis.class)
public abstract class JodaLocalTimeAsMillis_ {

	public static volatile SingularAttribute<JodaLocalTimeAsMillis, Boolean> mutable;

}
