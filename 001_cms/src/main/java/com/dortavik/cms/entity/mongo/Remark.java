/*
 * Maps a remark about another entity to the "remarks" collection in Mongo. Each remark records the
 * entity's name, identifier and status, the remark text, an optional attachment with its original
 * file name, the author's username and a creation time. Lombok generates accessors, a builder and
 * a package-level all-args constructor.
 */
package com.dortavik.cms.entity.mongo;

import com.dortavik.cms.dtos.RemarkDTO;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.joda.time.DateTime;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

@Getter
@Document(collection = "remarks")
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Setter
@ToString
@Builder
public class Remark {

  @Id
  public String id;

  @Field
  private String entityName;

  @Field
  private String entityIdentifier;

  @Field
  private String entityStatus;

  @Field
  private String remarks;

  @Field
  private String attachmentUrl;

  @Field
  private String originalFileName;

  @Field
  private String username;

  @Field("created_at")
  private DateTime createdAt;

  /**
   * Documents built with the builder start with isArchived false unless the builder sets it.
   */
  @Field
  @Builder.Default
  private Boolean isArchived = false;

  /**
   * Returns true only if the DTO's remark is non-null and differs from the stored text, so a
   * caller can skip saving when nothing changed.
   */
  public Boolean update(RemarkDTO remarkDTO) {
    boolean updated = false;
    if (remarkDTO.getRemark() != null && !remarkDTO.getRemark().equals(this.remarks)) {
      this.remarks = remarkDTO.getRemark();
      updated = true;
    }
    return updated;
  }
}
