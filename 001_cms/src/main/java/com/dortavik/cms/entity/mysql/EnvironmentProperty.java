/*
 * JPA entity in environment_property holding a name and a value under a database-generated id. It
 * does not extend the audited base entity and keeps its own nullable isActive flag.
 */
package com.dortavik.cms.entity.mysql;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A named setting stored in the database.
 */
@Getter
@Setter
@Entity
@Table(name = "environment_property")
public class EnvironmentProperty {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Long id;

  @Column(name = "name")
  private String name;

  @Column(name = "value")
  private String value;

  @Column(name = "is_active")
  private Boolean isActive;
}
