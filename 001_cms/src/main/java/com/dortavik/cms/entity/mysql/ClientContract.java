/*
 * JPA entity for one row of the client_contract table, holding a contract's code, its client code,
 * classification enums stored by name, billing terms, lifecycle timestamps, status and sequence
 * data on top of the audited base columns. Its attribute rows load eagerly with it, are filtered
 * to active ones, and are saved and removed along with it. The owning Client is read through the
 * same client_code column but never written through that association. update copies a DTO's values
 * onto an already loaded instance.
 */
package com.dortavik.cms.entity.mysql;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dortavik.cms.constants.BillingCycle;
import com.dortavik.cms.constants.ClientCategory;
import com.dortavik.cms.constants.ContractStatus;
import com.dortavik.cms.constants.ContractType;
import com.dortavik.cms.constants.ServiceCategory;
import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.dtos.ClientContractDTO;
import com.dortavik.finance.entity.mysql.base.BaseAuditableEntity;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import org.hibernate.annotations.Where;
import org.joda.time.DateTime;

/**
 * Equality and hash code cover the inherited fields plus every field declared here, including the
 * attributes list and the client association.
 */
@EqualsAndHashCode(callSuper = true)
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Entity
@Table(name = "client_contract")
public class ClientContract extends BaseAuditableEntity {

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

  @Column(name = "service_category")
  @Enumerated(EnumType.STRING)
  private ServiceCategory serviceCategory;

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

  /**
   * Held in the temperature_type column despite the field name.
   */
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

  @Column(name = "duplicate_of", nullable = true)
  private Long duplicateOf;

  @Column(name = "current_sequence", nullable = false)
  private Long currentSequence;

  @Column(name = "score")
  private Float score;

  @Column(name = "reference")
  private String serviceReference;

  @JsonIgnore
  @OneToMany(
      fetch = FetchType.EAGER,
      mappedBy = "contract",
      cascade = CascadeType.ALL,
      orphanRemoval = true)
  @Where(clause = "is_active = 1")
  @Builder.Default
  private List<ClientContractAttribute> attributes = new ArrayList<>();

  /**
   * Insertable and updatable are false, so the client_code column is written only from clientCode.
   * Assigning a different Client here changes nothing in the database, and after clientCode
   * changes this field keeps the old Client until the entity is reloaded.
   */
  @JsonIgnore
  @ManyToOne(fetch = FetchType.EAGER)
  @JoinColumn(
      name = "client_code",
      referencedColumnName = "code",
      insertable = false,
      updatable = false)
  private Client client;

  /**
   * Replaces Lombok's toString and omits serviceReference, attributes and client, so printing a
   * contract does not walk its eagerly loaded associations.
   */
  @Override
  public String toString() {
    return "ClientContract{" +
        "code='" + code + '\'' +
        ", clientCode='" + clientCode + '\'' +
        ", type=" + type +
        ", serviceType=" + serviceType +
        ", serviceCategory=" + serviceCategory +
        ", clientCategory=" + clientCategory +
        ", billingCycle=" + billingCycle +
        ", creditPeriod=" + creditPeriod +
        ", commodityType='" + commodityType + '\'' +
        ", temperatureRange='" + temperatureRange + '\'' +
        ", attachmentBaseUrl='" + attachmentBaseUrl + '\'' +
        ", signedTimestamp=" + signedTimestamp +
        ", activationTimestamp=" + activationTimestamp +
        ", expiryTimestamp=" + expiryTimestamp +
        ", status=" + status +
        ", duplicateOf=" + duplicateOf +
        ", currentSequence=" + currentSequence +
        ", score=" + score +
        '}';
  }

  /**
   * Overwrites each copied field with the DTO's value, nulls included, so a partially filled DTO
   * clears the fields it leaves unset. The fields serviceType, serviceCategory, attachmentBaseUrl,
   * serviceReference, attributes and client are not copied, and neither are the base entity's
   * fields.
   */
  public void update(final ClientContractDTO clientContractDTO) {
    this.code = clientContractDTO.getCode();
    this.clientCode = clientContractDTO.getClientCode();
    this.type = clientContractDTO.getType();
    this.clientCategory = clientContractDTO.getClientCategory();
    this.billingCycle = clientContractDTO.getBillingCycle();
    this.creditPeriod = clientContractDTO.getCreditPeriod();
    this.commodityType = clientContractDTO.getCommodityType();
    this.temperatureRange = clientContractDTO.getTemperatureRange();
    this.signedTimestamp = clientContractDTO.getSignedTimestamp();
    this.activationTimestamp = clientContractDTO.getActivationTimestamp();
    this.expiryTimestamp = clientContractDTO.getExpiryTimestamp();
    this.status = clientContractDTO.getStatus();
    this.duplicateOf = clientContractDTO.getDuplicateOf();
    this.currentSequence = clientContractDTO.getCurrentSequence();
    this.score = clientContractDTO.getScore();
  }
}
