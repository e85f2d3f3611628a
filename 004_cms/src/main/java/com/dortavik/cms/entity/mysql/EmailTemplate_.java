/*
 * Static JPA metamodel for EmailTemplate, used to build typed Criteria queries; common attributes
 * come from BaseEntity_.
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
     * A single String attribute, so predicates on it match the whole stored text, not individual
     * addresses.
     */
    public static volatile SingularAttribute<EmailTemplate, String> replyToEmailList;
    public static volatile SingularAttribute<EmailTemplate, String> body;
    public static volatile SingularAttribute<EmailTemplate, String> fromEmail;
    
}
