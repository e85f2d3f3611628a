/*
 * Entity for the sequence table, which holds a count for each pair of entity type and entity key.
 * All three of those columns are declared not null.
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

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Lombok's builder needs an all-args constructor, and JPA needs the no-args one, so both are
 * declared.
 */
@Entity
@Table(name = "sequence")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Sequence {
    /**
     * With IDENTITY the id stays null until the row is inserted and the database assigns it.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * The value is stored as the enum constant's name, so renaming a constant breaks the mapping
     * for rows that already exist, while reordering the constants does not.
     */
    @Column(name = "entity_type", nullable = false)
    @Enumerated(EnumType.STRING)
    private CMSEntityType entityType;

    @Column(name = "entity_key", nullable = false)
    private String entityKey;

    @Column(name = "count", nullable = false)
    private Integer count;
}
