/*
 * Static JPA metamodel for ClientContractAttribute: the provider fills these typed attribute
 * handles at startup, so criteria queries can name the entity's fields in a type-checked way;
 * audit fields come from the inherited base metamodel.
 */
package com.dortavik.cms.entity.mysql;

import com.dortavik.finance.entity.mysql.base.BaseAuditableEntity_;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ClientContractAttribute.class)
public abstract class ClientContractAttribute_ extends BaseAuditableEntity_ {
  public static volatile SingularAttribute<ClientContractAttribute, Integer> sequence;
  public static volatile SingularAttribute<ClientContractAttribute, String> displayName;
  public static volatile SingularAttribute<ClientContractAttribute, ClientContract> contract;
  public static volatile SingularAttribute<ClientContractAttribute, String> name;
  public static volatile SingularAttribute<ClientContractAttribute, String> value;
}
