// Stand-in for the maker's finance library: a named state an entity type can be in (table `state`).
package com.dortavik.finance.entity.mysql;

import com.dortavik.finance.constants.EntityType;
import com.dortavik.finance.entity.mysql.base.BaseEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@Entity
@Table(name = "state")
public class State extends BaseEntity {

  @Column(name = "code", nullable = false)
  private String code;

  @Column(name = "description")
  private String description;

  @Column(name = "type", nullable = false)
  @Enumerated(EnumType.STRING)
  private EntityType type;
}
