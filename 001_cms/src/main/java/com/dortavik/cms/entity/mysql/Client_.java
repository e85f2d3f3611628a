/*
 * Static metamodel for Client, used by Criteria API queries. The JPA provider sets each constant
 * at startup, and audit attributes are inherited from BaseAuditableEntity_. The address and
 * clientSpocs collections are exposed as ListAttribute for joins, while state refers to the State
 * entity from the finance package.
 */
package com.dortavik.cms.entity.mysql;

import com.dortavik.cms.enums.CreditVerificationMedium;
import com.dortavik.cms.enums.CreditVerificationStatus;
import com.dortavik.cms.enums.GSTExemptionType;
import com.dortavik.cms.enums.GSTStatus;
import com.dortavik.finance.entity.mysql.State;
import com.dortavik.finance.entity.mysql.base.BaseAuditableEntity_;

import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Client.class)
public abstract class Client_ extends BaseAuditableEntity_ {

  public static volatile SingularAttribute<Client, String> tan;

  public static volatile SingularAttribute<Client, String> code;

  public static volatile SingularAttribute<Client, GSTExemptionType> gstExemptionType;

  /**
   * gstApplicable is typed GSTStatus rather than Boolean, so predicates compare it with enum
   * constants.
   */
  public static volatile SingularAttribute<Client, GSTStatus> gstApplicable;

  /**
   * Joining both clientAddresses and clientSpocs in one query multiplies rows per client: 2
   * addresses and 3 clientSpocs give 6 rows.
   */
  public static volatile ListAttribute<Client, ClientAddress> clientAddresses;

  public static volatile SingularAttribute<Client, CreditVerificationMedium> creditVerificationMedium;

  public static volatile ListAttribute<Client, ClientSpoc> clientSpocs;

  public static volatile SingularAttribute<Client, CreditVerificationStatus> creditVerificationStatus;

  public static volatile SingularAttribute<Client, String> industryType;

  public static volatile SingularAttribute<Client, String> parentCode;

  public static volatile SingularAttribute<Client, String> name;

  public static volatile SingularAttribute<Client, String> legalEntityName;

  public static volatile SingularAttribute<Client, State> state;

  public static volatile SingularAttribute<Client, String> dortavikVendorCode;

  public static volatile SingularAttribute<Client, String> pan;
}
