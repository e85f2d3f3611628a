// Stand-in for the maker's finance library: the file import framework (upload, parse, check, hand rows to the handler, log).
package com.dortavik.finance.service.imports;

import com.dortavik.finance.entity.mongo.ImportLog;
import com.dortavik.finance.entity.mongo.ImportTemplate;
import com.dortavik.finance.enums.ImportType;
import com.dortavik.finance.response.PaginatedResponse;

import java.io.IOException;
import java.util.List;

import org.springframework.http.ResponseEntity;
import org.springframework.web.multipart.MultipartFile;

public interface ImportJobService {

  /** Runs a whole import for the current user and returns its final log. */
  ImportLog executeImport(MultipartFile file, ImportType importType, String additionalParam);

  /** Records an IN_PROGRESS import and stores the upload (as CSV); the caller processes it. */
  ImportLog registerImport(MultipartFile file, ImportType importType, String additionalParam);

  /** An .xlsx upload as CSV (first sheet); a .csv upload unchanged. */
  MultipartFile convertExcelToCsv(MultipartFile file);

  ImportTemplate getImportTemplate(ImportType importType);

  /** A CSV holding the template's header line, required columns marked with '*'. */
  ResponseEntity<byte[]> getSample(ImportType importType) throws IOException;

  /** A stored file of the finance bucket: an uploaded file or an error file. */
  ResponseEntity<byte[]> getImportLogFile(String s3Key);

  PaginatedResponse<ImportLog> getImportLogs(List<ImportType> importTypes, String additionalParam,
      Long from, Long to, int page, int size);

  PaginatedResponse<ImportLog> getUserAgnosticImportLogs(ImportType importType, String additionalParam,
      Long from, Long to, int page, int size);

  ImportLog interruptImport(String importId);

  ImportLog getImportLog(String importId);

  ImportLog saveImportLog(ImportLog importLog);

  ImportLog markComplete(ImportLog importLog);
}
