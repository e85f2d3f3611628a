/*
 * Declares the JPA static metamodel for ClientContractRectified, so Criteria API queries can name
 * its persistent attributes through typed constants instead of strings. The persistence provider
 * assigns each field when the persistence unit starts, and the volatile modifier makes that
 * one-time write visible to every thread that builds queries afterward. Audit attributes come from
 * the BaseAuditableEntity_ superclass.
 */
package com.dortavik.cms.entity.mysql;

import com.dortavik.cms.constants.BillingCycle;
import com.dortavik.cms.constants.ClientCategory;
import com.dortavik.cms.constants.ContractStatus;
import com.dortavik.cms.constants.ContractType;
import com.dortavik.cms.constants.ServiceType;
import com.dortavik.finance.entity.mysql.base.BaseAuditableEntity_;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

import org.joda.time.DateTime;

/**
 * The fields mirror ClientContract_ minus serviceReference, serviceCategory, client and
 * attributes, so this metamodel offers no path to join to a Client or to contract attributes.
 */
@StaticMetamodel(ClientContractRectified.class)
public abstract class ClientContractRectified_ extends BaseAuditableEntity_ {

  public static volatile SingularAttribute<ClientContractRectified, ServiceType> serviceType;
  public static volatile SingularAttribute<ClientContractRectified, String> temperatureRange;
  public static volatile SingularAttribute<ClientContractRectified, DateTime> signedTimestamp;
  public static volatile SingularAttribute<ClientContractRectified, DateTime> activationTimestamp;
  public static volatile SingularAttribute<ClientContractRectified, String> code;
  public static volatile SingularAttribute<ClientContractRectified, DateTime> expiryTimestamp;
  /**
   * duplicateOf and currentSequence are typed Long, so predicates compare them as plain numbers
   * rather than joining to another entity.
   */
  public static volatile SingularAttribute<ClientContractRectified, Long> duplicateOf;
  public static volatile SingularAttribute<ClientContractRectified, String> attachmentBaseUrl;
  public static volatile SingularAttribute<ClientContractRectified, ContractType> type;
  public static volatile SingularAttribute<ClientContractRectified, Integer> creditPeriod;
  public static volatile SingularAttribute<ClientContractRectified, String> commodityType;
  public static volatile SingularAttribute<ClientContractRectified, Float> score;
  public static volatile SingularAttribute<ClientContractRectified, String> clientCode;
  public static volatile SingularAttribute<ClientContractRectified, BillingCycle> billingCycle;
  public static volatile SingularAttribute<ClientContractRectified, ClientCategory> clientCategory;
  public static volatile SingularAttribute<ClientContractRectified, Long> currentSequence;
  public static volatile SingularAttribute<ClientContractRectified, ContractStatus> status;
}
