/*
 * Typed metamodel constants for ClientContract, used to build Criteria API queries over contracts
 * without spelling property names as strings. The JPA provider fills every static field during
 * startup, and audit attributes are inherited from BaseAuditableEntity_.
 */
package com.dortavik.cms.entity.mysql;

import com.dortavik.cms.constants.BillingCycle;
import com.dortavik.cms.constants.ClientCategory;
import com.dortavik.cms.constants.ContractStatus;
import com.dortavik.cms.constants.ContractType;
import com.dortavik.cms.constants.ServiceCategory;
import com.dortavik.cms.constants.ServiceType;
import com.dortavik.finance.entity.mysql.base.BaseAuditableEntity_;

import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

import org.joda.time.DateTime;

@StaticMetamodel(ClientContract.class)
public abstract class ClientContract_ extends BaseAuditableEntity_ {

  public static volatile SingularAttribute<ClientContract, ServiceType> serviceType;
  public static volatile SingularAttribute<ClientContract, String> temperatureRange;
  public static volatile SingularAttribute<ClientContract, DateTime> signedTimestamp;
  public static volatile SingularAttribute<ClientContract, DateTime> activationTimestamp;
  public static volatile SingularAttribute<ClientContract, String> code;
  public static volatile SingularAttribute<ClientContract, DateTime> expiryTimestamp;
  public static volatile SingularAttribute<ClientContract, Long> duplicateOf;
  /**
   * serviceReference and serviceCategory appear here but not in ClientContractRectified_, so
   * queries on them work only against this entity.
   */
  public static volatile SingularAttribute<ClientContract, String> serviceReference;
  public static volatile SingularAttribute<ClientContract, String> attachmentBaseUrl;
  public static volatile SingularAttribute<ClientContract, ContractType> type;
  public static volatile SingularAttribute<ClientContract, Integer> creditPeriod;
  public static volatile SingularAttribute<ClientContract, String> commodityType;
  public static volatile SingularAttribute<ClientContract, ServiceCategory> serviceCategory;
  public static volatile SingularAttribute<ClientContract, Float> score;
  public static volatile SingularAttribute<ClientContract, String> clientCode;
  public static volatile SingularAttribute<ClientContract, BillingCycle> billingCycle;
  public static volatile SingularAttribute<ClientContract, ClientCategory> clientCategory;
  public static volatile SingularAttribute<ClientContract, Long> currentSequence;
  /**
   * client is a singular association, so a query can join from a contract to Client and filter on
   * Client_ attributes such as code or name.
   */
  public static volatile SingularAttribute<ClientContract, Client> client;
  /**
   * ListAttribute marks a list-valued association, and joining it yields one row per
   * ClientContractAttribute: a contract with three attributes comes back three times unless the
   * query asks for distinct results.
   */
  public static volatile ListAttribute<ClientContract, ClientContractAttribute> attributes;
  public static volatile SingularAttribute<ClientContract, ContractStatus> status;
}
