/*
 * Declares lane duplication from a LaneDuplicateDTO, either run directly or registered as a task.
 */
package com.dortavik.cms.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.dortavik.cms.dtos.LaneDuplicateDTO;

public interface ZoomLaneDuplicationService {

  void duplicateLanes(final LaneDuplicateDTO laneDuplicateDTO);

  /**
   * Only the task path declares JsonProcessingException.
   */
  void createLaneDuplicationTask(final LaneDuplicateDTO laneDuplicateDTO)
      throws JsonProcessingException;
}
