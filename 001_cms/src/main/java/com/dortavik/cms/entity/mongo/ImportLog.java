/*
 * Mongo document in import_log recording one import: its type and status, the uploaded file and
 * its log file (each as a name and a URL), an error message and the counts of good and failed
 * rows. The row counts are primitive ints, so an unset count reads as 0, not null.
 */
package com.dortavik.cms.entity.mongo;

import com.dortavik.cms.constants.ImportStatus;
import com.dortavik.cms.constants.ImportType;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

/**
 * Outcome of one file import: counts of imported and failed rows and the files involved.
 */
@Getter
@Setter
@Document(collection = "import_log")
public class ImportLog {

  @Id
  private String id;

  @Field
  private ImportType importType;

  @Field
  private ImportStatus status;

  @Field
  private String fileName;

  @Field
  private String fileUrl;

  @Field
  private String logFileName;

  @Field
  private String logFileUrl;

  @Field
  private String errorMessage;

  @Field
  private int successRowCount;

  @Field
  private int failedRowCount;

  /**
   * createdAt and createdBy are plain fields that the builder of the log must set. This class does
   * not extend BaseMongoDoc, so auditing does not fill them.
   */
  @Field
  private Date createdAt;

  @Field
  private Long createdBy;
}
