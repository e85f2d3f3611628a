// Stand-in for the maker's finance library: one CSV export mailed to its recipients (Mongo collection export_job).
package com.dortavik.finance.entity.mongo;

import com.dortavik.finance.enums.ExportStatus;

import lombok.Data;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Data
@Document(collection = "export_job")
public class ExportJob {

  @Id
  private String id;
  private ExportStatus status;
  private String createdBy;
  /** Comma-separated email addresses. */
  private String recipients;
  private long createdTimestamp;
  private Long completedTimestamp;
  private Integer rowCount;
  private String fileKey;
  private String fileUrl;
  private String errorMessage;
}
