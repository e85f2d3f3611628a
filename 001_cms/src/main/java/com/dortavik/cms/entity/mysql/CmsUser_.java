/*
 * Metamodel for CmsUser; it has no audited superclass and declares id itself, so these five
 * attributes are all that queries can reach through it.
 */
package com.dortavik.cms.entity.mysql;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(CmsUser.class)
public abstract class CmsUser_ {

	public static volatile SingularAttribute<CmsUser, Long> id;
	public static volatile SingularAttribute<CmsUser, String> firstName;
	public static volatile SingularAttribute<CmsUser, String> lastName;
	public static volatile SingularAttribute<CmsUser, String> contactNumber;
	public static volatile SingularAttribute<CmsUser, String> email;

}
