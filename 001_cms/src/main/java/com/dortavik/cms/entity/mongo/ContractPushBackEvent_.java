/*
 * Static metamodel mirroring ContractPushBackEvent's five fields, including the version attribute.
 * Unlike the other mongo metamodels shown, it extends no base metamodel, matching an entity that
 * has no base class.
 */
package com.dortavik.cms.entity.mongo;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ContractPushBackEvent.class)
public abstract class ContractPushBackEvent_ {
    
	public static volatile SingularAttribute<ContractPushBackEvent, Date> createdAt;
	public static volatile SingularAttribute<ContractPushBackEvent, String> id;
	public static volatile SingularAttribute<ContractPushBackEvent, String> contractCode;
	public static volatile SingularAttribute<ContractPushBackEvent, Long> version;
	public static volatile SingularAttribute<ContractPushBackEvent, String> status;

}
