/*
 * Mongo document in lane_import_status holding, for one partition of the import named by importId,
 * the header row and the failed rows as lines, together with the service type and who started the
 * import. emailSent and emailSentAt record when those rows were mailed.
 */
package com.dortavik.cms.entity.mongo;

import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.entity.mongo.base.BaseMongoDoc;

import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

/**
 * Failed rows of one partition of a lane import, as CSV lines, until they are mailed.
 */
@Getter
@Setter
@Document(collection = "lane_import_status")
public class LaneImportStatus extends BaseMongoDoc {

  @Id
  private String id;

  @Field
  private String importId;

  @Field
  private int partition;

  @Field
  private ServiceType serviceType;

  @Field
  private String initiatedBy;

  @Field
  private String headerRow;

  @Field
  private List<String> errors;

  /**
   * A Boolean, so it can be null as well as true or false.
   */
  @Field
  private Boolean emailSent;

  @Field
  private Date emailSentAt;
}
