/*
 * Declares lane import from uploaded files. The import call and the task-creation call both take a
 * file, an ImportType, a ServiceType and an extra string, and both return an ImportLog. Batch
 * creation works from an import log id, and per-event consumption and counting work on
 * ZoomLaneEventData.
 */
package com.dortavik.cms.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.pojo.ZoomLaneEventData;
import com.dortavik.finance.entity.mongo.ImportLog;
import com.dortavik.finance.enums.ImportType;
import com.dortavik.finance.response.PaginatedResponse;

import org.springframework.web.multipart.MultipartFile;

public interface LaneImportService {
  ImportLog handleLaneImport(MultipartFile file, ImportType importType, ServiceType serviceType, String additionalParam)
      throws JsonProcessingException;

  ImportLog createLaneTask(MultipartFile file, ImportType importType, ServiceType serviceType, String additionalParam)
      throws JsonProcessingException;

  /**
   * Takes only an import log id string, not a file, so it works from an ImportLog that already
   * exists.
   */
  void createZoomLanesInBatches(String importLogId);

  /**
   * Receives the partition number alongside the event and returns a boolean result.
   */
  boolean consumeInternalEvent(ZoomLaneEventData zoomLaneEventData, int partition);

  /**
   * Takes a success flag with the event data, so one method handles both outcomes.
   */
  void updateImportCount(ZoomLaneEventData zoomLaneEventData, boolean success);

  /**
   * Filters by contract code and a from/end window given as Long values, with int page and size,
   * and returns a PaginatedResponse of ImportLog.
   */
  PaginatedResponse<ImportLog> filterLaneImports(String contractCode, Long fromTime, Long endTime, int page,
      int size);
}
