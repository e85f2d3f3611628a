/*
 * Entity for client_contract_rectified rows: a contract keyed by a code of up to 64 characters,
 * with enum fields stored by name and Joda timestamps for signing, activation and expiry, plus a
 * status, a duplicate link and a score. Lombok supplies accessors, a builder and both
 * constructors, and equals and hashCode also cover base-class fields.
 */
package com.dortavik.cms.entity.mysql;

import com.dortavik.cms.constants.BillingCycle;
import com.dortavik.cms.constants.ClientCategory;
import com.dortavik.cms.constants.ContractStatus;
import com.dortavik.cms.constants.ContractType;
import com.dortavik.cms.constants.ServiceType;
import com.dortavik.finance.entity.mysql.base.BaseAuditableEntity;

import java.beans.ConstructorProperties;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import org.joda.time.DateTime;

@Builder
@Data
@EqualsAndHashCode(callSuper = true)
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"code", "clientCode", "type",
    "serviceType", "clientCategory", "billingCycle", "creditPeriod", "commodityType",
    "temperatureRange", "attachmentBaseUrl", "signedTimestamp", "activationTimestamp",
    "expiryTimestamp", "status", "duplicateOf", "currentSequence", "score"})))
@NoArgsConstructor
@Entity
@Table(name = "client_contract_rectified")
public class ClientContractRectified extends BaseAuditableEntity {

  private static final long serialVersionUID = 2988243687777035575l;

  @Column(name = "code", nullable = false, length = 64)
  private String code;

  @Column(name = "client_code")
  private String clientCode;

  @Column(name = "type", nullable = false)
  @Enumerated(EnumType.STRING)
  private ContractType type;

  @Column(name = "service_type")
  @Enumerated(EnumType.STRING)
  private ServiceType serviceType;

  @Column(name = "client_category")
  @Enumerated(EnumType.STRING)
  private ClientCategory clientCategory;

  @Column(name = "billing_cycle")
  @Enumerated(EnumType.STRING)
  private BillingCycle billingCycle;

  @Column(name = "credit_period", nullable = true)
  private Integer creditPeriod;

  @Column(name = "commodity_type")
  private String commodityType;

  // Field and column names differ: JPQL and the metamodel use temperatureRange, while SQL uses
  // temperature_type.
  @Column(name = "temperature_type")
  private String temperatureRange;

  @Column(name = "attachment_base_url", nullable = true, length = 128)
  private String attachmentBaseUrl;

  @Column(name = "signed_timestamp", nullable = false)
  private DateTime signedTimestamp;

  @Column(name = "activation_timestamp", nullable = false)
  private DateTime activationTimestamp;

  @Column(name = "expiry_timestamp", nullable = false)
  private DateTime expiryTimestamp;

  @Column(name = "status", nullable = false)
  @Enumerated(EnumType.STRING)
  private ContractStatus status;

  // Kept as a raw Long rather than an association, so no join, cascade or existence check applies.
  @Column(name = "duplicate_of", nullable = true)
  private Long duplicateOf;

  @Column(name = "current_sequence", nullable = false)
  private Long currentSequence;

  @Column(name = "score")
  private Float score;
}
