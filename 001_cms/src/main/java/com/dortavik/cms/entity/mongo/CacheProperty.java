/*
 * Mongo document in cache_property holding only a name under a string id, with Lombok generating
 * getters and setters.
 */
package com.dortavik.cms.entity.mongo;

import lombok.Getter;
import lombok.Setter;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

/**
 * A named cache setting.
 */
@Getter
@Setter
@Document(collection = "cache_property")
public class CacheProperty {

  @Id
  private String id;

  @Field("name")
  private String name;
}
