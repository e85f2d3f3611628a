/*
 * Typed Criteria API references for ClientSpoc attributes, assigned by the JPA provider once the
 * persistence unit is built, with audit attributes inherited from BaseAuditableEntity_.
 */
package com.dortavik.cms.entity.mysql;

import com.dortavik.cms.constants.ClientSpocType;
import com.dortavik.cms.constants.ServiceType;
import com.dortavik.finance.entity.mysql.base.BaseAuditableEntity_;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ClientSpoc.class)
public abstract class ClientSpoc_ extends BaseAuditableEntity_ {

  public static volatile SingularAttribute<ClientSpoc, ServiceType> serviceType;
  /**
   * isSsoUserCreated is a Boolean, so a row whose value is null matches neither an isTrue nor an
   * isFalse predicate.
   */
  public static volatile SingularAttribute<ClientSpoc, Boolean> isSsoUserCreated;
  public static volatile SingularAttribute<ClientSpoc, String> phoneNumber;
  public static volatile SingularAttribute<ClientSpoc, Integer> level;
  public static volatile SingularAttribute<ClientSpoc, String> name;
  /**
   * client is a singular association that queries join through; Client_ separately exposes
   * clientSpocs as a list.
   */
  public static volatile SingularAttribute<ClientSpoc, Client> client;
  public static volatile SingularAttribute<ClientSpoc, ClientSpocType> type;
  public static volatile SingularAttribute<ClientSpoc, String> email;

}
