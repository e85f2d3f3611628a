/*
 * Mongo document in client_squad that pairs a name with an email address under a string id, with
 * Lombok getters and setters.
 */
package com.dortavik.cms.entity.mongo;

import lombok.Getter;
import lombok.Setter;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

/**
 * A member of the client squad.
 */
@Getter
@Setter
@Document(collection = "client_squad")
public class ClientSquad {

  @Id
  private String id;

  @Field("name")
  private String name;

  @Field("email")
  private String email;
}
