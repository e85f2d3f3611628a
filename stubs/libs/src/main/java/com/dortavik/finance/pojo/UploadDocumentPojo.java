// Stand-in for the maker's finance library: outcome of a document upload.
package com.dortavik.finance.pojo;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class UploadDocumentPojo {

  private Map<String, String> successfulUploadsNameHashMap;
  private List<String> unsuccessfulUploadList;
  private String uploadS3BucketName;
  private String uploadS3RelativeFolder;
}
