/*
 * Mongo document in cms_custom_data that maps a name to a set of string values. Extending
 * BaseMongoDoc gives it the audit fields filled on save. Because values is a Set, a repeated value
 * is kept only once.
 */
package com.dortavik.cms.entity.mongo;

import com.dortavik.cms.entity.mongo.base.BaseMongoDoc;

import java.util.Set;

import lombok.Getter;
import lombok.Setter;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

/**
 * A named set of values kept for the UI.
 */
@Getter
@Setter
@Document(collection = "cms_custom_data")
public class CmsCustomData extends BaseMongoDoc {

  @Id
  private String id;

  @Field
  private String name;

  @Field
  private Set<String> values;
}
