package com.dortavik.cms.dtos;

import lombok.Builder;
import lombok.Getter;

/**
 * One entity update sent to the audit log topic: the entity's property names with their old and
 * new values, and the indexes of the changed ones.
 */
@Getter
@Builder
public class AuditLogRequestDTO {
  private String appId;
  private String assetClass;
  private String assetId;
  private int[] assetDirtyProperties;
  private Object[] assetNewState;
  private Object[] assetOldState;
  private String[] assetPropertyNames;
  private long createdAt;
  private String createdBy;
}
