/*
 * Static JPA metamodel for CmsUser, giving Criteria queries typed handles to its name, contact,
 * email and id attributes.
 */
package com.dortavik.cms.entity.mysql;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(CmsUser.class)
public abstract class CmsUser_ {

    public static volatile SingularAttribute<CmsUser, String> firstName;

    public static volatile SingularAttribute<CmsUser, String> lastName;

    public static volatile SingularAttribute<CmsUser, String> contactNumber;

    /**
     * Declared here because this metamodel extends no base class.
     */
    public static volatile SingularAttribute<CmsUser, Long> id;

    public static volatile SingularAttribute<CmsUser, String> email;

}
