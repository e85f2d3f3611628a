package com.dortavik.cms.entity.mongo.base;

import lombok.Getter;
import lombok.Setter;

import org.springframework.data.annotation.CreatedBy;
import org.springframework.data.annotation.CreatedDate;
import org.springframework.data.annotation.LastModifiedBy;
import org.springframework.data.annotation.LastModifiedDate;

/**
 * Audit fields of a Mongo document, filled by Mongo auditing on save (epoch millis).
 */
@Getter
@Setter
public abstract class BaseMongoDoc {

  @CreatedDate
  private Long createdAt;

  @LastModifiedDate
  private Long updatedAt;

  @CreatedBy
  private String createdBy;

  @LastModifiedBy
  private String updatedBy;
}
