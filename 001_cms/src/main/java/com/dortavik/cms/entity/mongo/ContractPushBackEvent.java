/*
 * Maps one event in the contract_push_back_event collection, recording a contract code, a status
 * string and a creation time under snake_case field names.
 */
package com.dortavik.cms.entity.mongo;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.Id;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.springframework.data.annotation.Version;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

@Builder
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Document(collection = "contract_push_back_event")
public class ContractPushBackEvent {

  @Id
  private String id;

  @Field(value = "contract_code")
  private String contractCode;

  @Field(value = "status")
  private String status;

  @Field(value = "created_at")
  private Date createdAt;
    
  /**
   * Spring Data's optimistic locking uses this field: a null version makes a save insert, and a
   * later save succeeds only if the stored version still matches, then increments it.
   */
  @Version
  @Field(value = "version")
  private Long version;
}
