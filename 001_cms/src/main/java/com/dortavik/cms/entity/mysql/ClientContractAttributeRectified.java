/*
 * JPA entity in client_contract_attribute_rectified with the same sequence, display name, name and
 * value columns as ClientContractAttribute. It refers to its contract only through the plain
 * clientContractId column, so loading it never loads a contract.
 */
package com.dortavik.cms.entity.mysql;

import com.dortavik.finance.entity.mysql.base.BaseAuditableEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * Attribute row of a rectified contract, linked to it by id.
 */
@Getter
@Setter
@Entity
@Table(name = "client_contract_attribute_rectified")
public class ClientContractAttributeRectified extends BaseAuditableEntity {

  @Column(name = "sequence")
  private Integer sequence;

  @Column(name = "display_name")
  private String displayName;

  @Column(name = "client_contract_id")
  private Long clientContractId;

  @Column(name = "name")
  private String name;

  @Column(name = "value")
  private String value;
}
