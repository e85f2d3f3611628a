/*
 * Maps an mm_contract_relation row that pairs a micro-market code with a contract code by value,
 * not by entity association.
 */
package com.dortavik.cms.entity.mysql;

import com.dortavik.finance.entity.mysql.base.BaseAuditableEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "mm_contract_relation")
@lombok.Data
@lombok.EqualsAndHashCode(callSuper = true)
public class MicroMarketContractRelation extends BaseAuditableEntity {

  @Column(name = "zoom_mm_code")
  private String zoomMmCode;

  @Column(name = "contract_code")
  private String contractCode;
}
