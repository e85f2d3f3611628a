/*
 * Declares import job operations: running an uploaded file import for a type and email into an
 * import log, producing sample CSV output for a type, and fetching a stored log by id as bytes.
 */
package com.dortavik.cms.service;

import com.dortavik.cms.constants.ImportType;
import com.dortavik.cms.entity.mongo.ImportLog;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.springframework.http.ResponseEntity;
import org.springframework.web.multipart.MultipartFile;

public interface ImportJobService {

  ImportLog executeImport(MultipartFile multipartFile, ImportType importType, String email);

  void getSampleCSV(ImportType importType, HttpServletResponse response) throws IOException;

  ResponseEntity<byte[]> getSample(ImportType importType, HttpServletResponse response) throws IOException;

  /**
   * Returns the CSV text as a mutable builder rather than a finished string.
   */
  StringBuilder prepareCSV(ImportType importType);

  ResponseEntity<byte[]> getImportLog(String id);
}
