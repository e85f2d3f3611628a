/*
 * Maps a parent_client row with a code, a display name, a legal entity name and an archive flag.
 * Lombok supplies accessors and toString, and the class carries the project's @Auditable marker.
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

@Getter
@Setter
@ToString
@Entity
@Auditable
@Table(name = "parent_client")
public class ParentClient extends BaseAuditableEntity {
    @Column(name = "code", nullable = false, length = 32)
    private String code;

    @Column(name = "name", nullable = false, length = 128)
    private String name;

    @Column(name = "legal_entity_name", nullable = false, length = 128)
    private String legalEntityName;

    /**
     * FALSE is set only on instances built with new. The column allows null, so a row holding NULL
     * loads as null.
     */
    @Column(name = "is_archived")
    private Boolean isArchived = Boolean.FALSE;
}
