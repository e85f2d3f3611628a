package com.dortavik.cms.dtos;

import java.util.Map;

import lombok.Data;

import org.joda.time.DateTime;
import org.springframework.web.multipart.MultipartFile;

/**
 * A remark on an entity, with an optional attachment on upload and the attachment's files on read.
 */
@Data
public class RemarkDTO {
  private String id;
  private String entityName;
  private String entityIdentifier;
  private String entityStatus;
  private String remark;
  private String username;
  private String originalFileName;
  private DateTime createdAt;
  private MultipartFile attachment;
  private Map<String, String> fileNamePathMap;
}
