/*
 * JPA entity in client_contract_attribute holding one sequenced, named value of a ClientContract,
 * with auditing from BaseAuditableEntity. An instance can come from the Lombok builder, from a
 * ClientContractAttributeDTO, or as a copy of another attribute. Of the two hand-written
 * constructors, only the copy carries over the contract and the active flag.
 */
package com.dortavik.cms.entity.mysql;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dortavik.cms.dtos.ClientContractAttributeDTO;
import com.dortavik.finance.entity.mysql.base.BaseAuditableEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One named attribute of a contract. No equals/hashCode of its own, as the contract's hash walks
 * its attributes.
 */
@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Entity
@Table(name = "client_contract_attribute")
public class ClientContractAttribute extends BaseAuditableEntity {

  @Column(name = "sequence")
  private Integer sequence;

  @Column(name = "display_name")
  private String displayName;

  @Column(name = "name", nullable = false)
  private String name;

  @Column(name = "value")
  private String value;

  /**
   * JsonIgnore keeps the lazily loaded contract out of JSON output, so serializing an attribute
   * does not pull its contract in.
   */
  @JsonIgnore
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "client_contract_id", nullable = false)
  private ClientContract contract;

  /**
   * Leaves contract unset, so the caller must attach a contract before saving, as
   * client_contract_id is declared not null.
   */
  public ClientContractAttribute(ClientContractAttributeDTO dto) {
    this.sequence = dto.getSequence();
    this.displayName = dto.getDisplayName();
    this.name = dto.getName();
    this.value = dto.getValue();
  }

  /**
   * Copies the values, the contract and the active flag; the copy has no id of its own.
   */
  public ClientContractAttribute(ClientContractAttribute source) {
    this.sequence = source.getSequence();
    this.displayName = source.getDisplayName();
    this.name = source.getName();
    this.value = source.getValue();
    // The copy points at the same contract instance as its source, so both belong to one contract.
    this.contract = source.getContract();
    setIsActive(source.getIsActive());
  }

  @Override
  public String toString() {
    // contract is left out, so printing an attribute does not touch the lazy association.
    return "ClientContractAttribute{" +
        "id=" + getId() +
        ", name='" + name + '\'' +
        ", value='" + value + '\'' +
        '}';
  }
}
