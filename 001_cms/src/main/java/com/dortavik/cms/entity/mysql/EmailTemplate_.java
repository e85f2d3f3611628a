/*
 * Declares the JPA static metamodel for EmailTemplate, so typed Criteria queries can refer to its
 * fields by attribute instead of by string name.
 */
package com.dortavik.cms.entity.mysql;

import com.dortavik.finance.entity.mysql.base.BaseEntity_;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(EmailTemplate.class)
public abstract class EmailTemplate_ extends BaseEntity_ {
    public static volatile SingularAttribute<EmailTemplate, String> code;
    public static volatile SingularAttribute<EmailTemplate, String> subject;
    /**
     * Typed as one String, so the reply-to list is held in a single value.
     */
    public static volatile SingularAttribute<EmailTemplate, String> replyToEmailList;
    public static volatile SingularAttribute<EmailTemplate, String> body;
    public static volatile SingularAttribute<EmailTemplate, String> fromEmail;
}
