/*
 * JPA entity for the parent_client table, holding a code, name and legal entity name plus an
 * archive flag. It is marked @Auditable and extends BaseAuditableEntity, and Lombok supplies
 * getters, setters and toString.
 */
package com.dortavik.cms.entity.mysql;

import com.dortavik.cms.service.Auditable;
import com.dortavik.finance.entity.mysql.base.BaseAuditableEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Entity
@Auditable
@Table(name = "parent_client")
@ToString
@Getter
@Setter
public class ParentClient extends BaseAuditableEntity {

  @Column(name = "code", nullable = false, length = 32)
  private String code;

  @Column(name = "name", nullable = false, length = 128)
  private String name;

  @Column(name = "legal_entity_name", nullable = false, length = 128)
  private String legalEntityName;

  /**
   * New instances start unarchived, but the column itself accepts null.
   */
  @Column(name = "is_archived")
  private Boolean isArchived = false;

}
