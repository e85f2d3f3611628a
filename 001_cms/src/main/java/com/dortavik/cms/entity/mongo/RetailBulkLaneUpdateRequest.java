package com.dortavik.cms.entity.mongo;

import com.dortavik.cms.enums.RetailLaneRequestStatus;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

@Getter
@Setter
@Document(collection = "retail_bulk_lane_update_request")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RetailBulkLaneUpdateRequest {

  @Id
  private String id;

  @Field("s3_url")
  private String s3Url;

  @Field("s3_presigned_url")
  private String s3PresignedUrl;

  @Field("file")
  private String file;

  @Field("requested_by")
  private String requestedBy;

  @Field("status")
  private RetailLaneRequestStatus status;

  @Field("error_message")
  private String errorMessage;

  /**
   * Epoch milliseconds, like updated_at.
   */
  @Field("created_at")
  private Long createdAt;

  /**
   * Only the no-arg constructor keeps this default. The builder and the all-args constructor store
   * whatever is passed, which is null when it is left out.
   */
  @Field("updated_at")
  private Long updatedAt = System.currentTimeMillis();
}
