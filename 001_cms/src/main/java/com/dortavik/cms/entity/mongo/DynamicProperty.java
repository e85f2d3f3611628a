/*
 * Maps one entry in the dynamic_property collection, a key/value string pair tagged with a type, a
 * service type and category, an active flag, and who created it and when.
 */
package com.dortavik.cms.entity.mongo;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

@Builder
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
@Document( collection = "dynamic_property")
public class DynamicProperty {

  @Id
  private String id;

  @Field("type")
  private String type;

  @Field("key")
  private String key;

  @Field("value")
  private String value;

  @Field("service_type")
  private String serviceType;

  @Field("service_category")
  private String serviceCategory;

  /**
   * A Boolean wrapper, so a document without is_active reads back as null rather than false.
   */
  @Field("is_active")
  private Boolean isActive;

  /**
   * Kept as a Long number, not a Date.
   */
  @Field("created_at")
  private Long createdAt;

  @Field("created_by")
  private String createdBy;
}
