/*
 * Declares per-OU snapshot updates driven by CmsSnapshotDTO requests or by OU additions. It also
 * declares a byte payload read per OU code and parameterless maintenance runs for fixing rates and
 * running tasks.
 */
package com.dortavik.cms.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.dortavik.finance.enums.BusinessContext;
import com.dortavik.meta.dtos.CmsSnapshotDTO;
import com.dortavik.meta.dtos.SnapshotRateRequestDTO;

public interface OuSnapshotUpdateService {

  void handleSnapshotUpdate(CmsSnapshotDTO request) throws JsonProcessingException;

  void handleOuAddition(SnapshotRateRequestDTO request) throws JsonProcessingException;

  /**
   * Takes an action string and an OU code beside the request, and unlike handleSnapshotUpdate
   * declares no JsonProcessingException.
   */
  void updateSnapshot(CmsSnapshotDTO request, String action, String ouCode);

  void updateSnapshotForOuAddition(BusinessContext businessContext, String ouCode,
      String handledBy);

  byte[] getSnapshotPayload(String ouCode);

  void fixRates();

  void runTasks();

}
