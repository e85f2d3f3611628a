/*
 * JPA static metamodel for ClientContractAttributeRectified, giving type-checked attribute
 * references for criteria queries. The persistence provider assigns these static fields at
 * startup, so they stay null before then. The audited base fields come from BaseAuditableEntity_.
 */
package com.dortavik.cms.entity.mysql;

import com.dortavik.finance.entity.mysql.base.BaseAuditableEntity_;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ClientContractAttributeRectified.class)
public abstract class ClientContractAttributeRectified_ extends BaseAuditableEntity_ {

  public static volatile SingularAttribute<ClientContractAttributeRectified, Integer> sequence;
  public static volatile SingularAttribute<ClientContractAttributeRectified, String> displayName;
  public static volatile SingularAttribute<ClientContractAttributeRectified, Long> clientContractId;
  public static volatile SingularAttribute<ClientContractAttributeRectified, String> name;
  public static volatile SingularAttribute<ClientContractAttributeRectified, String> value;

}
