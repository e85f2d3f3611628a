/*
 * Static JPA metamodel for the sequence entity, with one type-checked handle for each of its four
 * columns, set by the provider when the persistence unit starts.
 */
package com.dortavik.cms.entity.mysql;

import com.dortavik.cms.enums.CMSEntityType;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Sequence.class)
public abstract class Sequence_ {
    public static volatile SingularAttribute<Sequence, CMSEntityType> entityType;
    public static volatile SingularAttribute<Sequence, String> entityKey;
    public static volatile SingularAttribute<Sequence, Integer> count;
    public static volatile SingularAttribute<Sequence, Long> id;
}
