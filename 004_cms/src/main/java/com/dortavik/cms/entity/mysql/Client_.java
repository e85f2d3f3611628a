/*
 * Static JPA metamodel for the Client entity, whose typed attribute handles let Criteria queries
 * name Client fields with compile-time checks instead of strings. The persistence provider fills
 * these static fields when the persistence unit starts, so they are null before that. Attributes
 * shared with other auditable entities come from the inherited BaseAuditableEntity_.
 */
package com.dortavik.cms.entity.mysql;

import com.dortavik.cms.enums.GSTExemptionType;
import com.dortavik.cms.enums.GSTStatus;
import com.dortavik.finance.entity.mysql.State;
import com.dortavik.finance.entity.mysql.base.BaseAuditableEntity_;

import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Client.class)
public abstract class Client_ extends BaseAuditableEntity_ {
    public static volatile SingularAttribute<Client, String> code;
    public static volatile SingularAttribute<Client, String> industryType;
    public static volatile SingularAttribute<Client, String> parentCode;
    public static volatile SingularAttribute<Client, GSTExemptionType> gstExemptionType;
    public static volatile SingularAttribute<Client, String> name;
    public static volatile SingularAttribute<Client, String> legalEntityName;
    public static volatile SingularAttribute<Client, GSTStatus> gstApplicable;
    /**
     * Collection attributes are ListAttribute, which Criteria code joins rather than compares
     * directly.
     */
    public static volatile ListAttribute<Client, ClientAddress> clientAddresses;
    public static volatile SingularAttribute<Client, State> state;
    public static volatile SingularAttribute<Client, String> pan;
    public static volatile ListAttribute<Client, ClientSpoc> clientSpocs;
}
