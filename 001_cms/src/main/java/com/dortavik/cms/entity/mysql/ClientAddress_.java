/*
 * JPA static metamodel for ClientAddress, with one typed attribute per persistent field. Criteria
 * queries use these attributes to refer to columns with checked Java types instead of string
 * names. The persistence provider fills the static fields when the persistence unit starts, so
 * they are null before then. The audit attributes come from the inherited BaseAuditableEntity_.
 */
package com.dortavik.cms.entity.mysql;

import com.dortavik.cms.enums.AddressType;
import com.dortavik.cms.enums.GSTExemptionType;
import com.dortavik.cms.enums.GSTStatus;
import com.dortavik.finance.entity.mysql.base.BaseAuditableEntity_;

import java.math.BigDecimal;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ClientAddress.class)
public abstract class ClientAddress_ extends BaseAuditableEntity_ {
  /**
   * Each name must match a field in ClientAddress, so renaming an entity field means renaming the
   * attribute here too.
   */
  public static volatile SingularAttribute<ClientAddress, String> pincode;
  public static volatile SingularAttribute<ClientAddress, String> city;
  public static volatile SingularAttribute<ClientAddress, String> footer;
  public static volatile SingularAttribute<ClientAddress, AddressType> addressType;
  public static volatile SingularAttribute<ClientAddress, String> billingLegalEntityName;
  public static volatile SingularAttribute<ClientAddress, GSTExemptionType> gstExemptionType;
  public static volatile SingularAttribute<ClientAddress, BigDecimal> gstPercentage;
  public static volatile SingularAttribute<ClientAddress, String> cin;
  public static volatile SingularAttribute<ClientAddress, GSTStatus> gstApplicable;
  public static volatile SingularAttribute<ClientAddress, String> gstin;
  public static volatile SingularAttribute<ClientAddress, String> contact;
  public static volatile SingularAttribute<ClientAddress, String> addressLine1;
  public static volatile SingularAttribute<ClientAddress, String> header;
  public static volatile SingularAttribute<ClientAddress, String> attention;
  /**
   * Typed as Client, so joins or paths built from this attribute lead to the owning client row
   * through client_id.
   */
  public static volatile SingularAttribute<ClientAddress, Client> client;
  public static volatile SingularAttribute<ClientAddress, String> addressLine2;
  public static volatile SingularAttribute<ClientAddress, String> state;
  public static volatile SingularAttribute<ClientAddress, String> landmark;
  public static volatile SingularAttribute<ClientAddress, String> pan;
  public static volatile SingularAttribute<ClientAddress, String> email;
  public static volatile SingularAttribute<ClientAddress, Boolean> primary;
}
