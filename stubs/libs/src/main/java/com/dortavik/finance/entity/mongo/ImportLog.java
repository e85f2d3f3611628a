// Stand-in for the maker's finance library: record of one file import (Mongo collection finance_import_log).
package com.dortavik.finance.entity.mongo;

import com.dortavik.finance.enums.ImportStatus;
import com.dortavik.finance.enums.ImportType;

import lombok.Data;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Data
@Document(collection = "finance_import_log")
public class ImportLog {

  @Id
  private String id;
  private ImportType importType;
  private ImportStatus status;
  private String additionalParam;
  /** Name of the uploaded file as the user sent it. */
  private String fileName;
  /** Where the uploaded file is kept (see importedFileS3Key). */
  private String fileUrl;
  /** S3 key of the uploaded file in the finance bucket. */
  private String importedFileS3Key;
  /** S3 key of the error file in the finance bucket (GET /imports/files?key=...). */
  private String logFileName;
  private String logFileUrl;
  private String errorMessage;
  private Integer successRowCount = 0;
  private Integer failedRowCount = 0;
  /** CMS user id of the importing user. */
  private Long createdBy;
  private String createdByName;
  private Long createdAt;
  private Long updatedAt;
}
