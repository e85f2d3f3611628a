package com.dortavik.cms.dtos.base;

import lombok.Data;

/**
 * Who created and last updated an entity, and when (epoch millis).
 */
@Data
public class EntityAuditDto {
  private String createdBy;
  private Long createdAt;
  private String updatedBy;
  private Long updatedAt;
}
