/*
 * Maps one request in the ou_lane_request collection, which ties an OU code, service type and
 * category to a file and its stored and presigned URLs. It also tracks who asked for it, a status
 * with an error message, and creation and update times as Long values.
 */
package com.dortavik.cms.entity.mongo;

import com.dortavik.cms.constants.ServiceCategory;
import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.enums.OULaneRequestStatus;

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
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Document( collection = "ou_lane_request")
public class OULaneRequest {

  @Id
  private String id;

  @Field("ou_code")
  private String ouCode;

  @Field("service_type")
  private ServiceType serviceType;

  @Field("service_category")
  private ServiceCategory serviceCategory;

  @Field("s3_url")
  private String s3Url;
  
  @Field("s3_presigned_url")
  private String s3PresignedUrl;

  @Field("file")
  private String file;

  @Field("requested_by")
  private String requestedBy;

  /**
   * With Builder.Default, a builder that never sets status still produces NEW instead of null.
   */
  @Builder.Default
  @Field("status")
  private OULaneRequestStatus status = OULaneRequestStatus.NEW;

  @Field("error_message")
  private String errorMessage;

  @Field("created_at")
  private Long createdAt;

  @Field("updated_at")
  private Long updatedAt;
}
