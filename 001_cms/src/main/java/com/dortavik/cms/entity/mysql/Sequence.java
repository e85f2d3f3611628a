/*
 * Maps the sequence table, whose rows each hold an entity type, a key and an integer count; unlike
 * the other entities here it carries its own identity id instead of extending a base class.
 */
package com.dortavik.cms.entity.mysql;

import com.dortavik.cms.enums.CMSEntityType;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

@Entity
@Table(name = "sequence")
@Builder
@NoArgsConstructor
@AllArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
@Getter
@Setter
public class Sequence {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  /**
   * Stored as the enum constant's name, so renaming a CMSEntityType constant orphans rows that
   * hold the old name.
   */
  @Column(name = "entity_type", nullable = false)
  @Enumerated(EnumType.STRING)
  private CMSEntityType entityType;

  @Column(name = "entity_key", nullable = false)
  private String entityKey;

  /**
   * Non-null column, so a new row must be built with a starting count.
   */
  @Column(name = "count", nullable = false)
  private Integer count;
}
