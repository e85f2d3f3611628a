/*
 * Declares remarks tied to an entity name plus a message id: paged lookup, creation, associating
 * existing remark ids, archiving per entity or per remark, and cleanup of orphans.
 */
package com.dortavik.cms.service;

import com.dortavik.cms.dtos.RemarkDTO;

import java.util.List;

public interface RemarkService {

  /**
   * offset and size are boxed Integers, so the type permits null.
   */
  List<RemarkDTO> findRemarksByEntityNameAndIdentifier(String entityName, String messageId,
      Integer offset, Integer size);

  void archive(String entityName, String messageId);

  RemarkDTO create(RemarkDTO remarkDTO);

  List<RemarkDTO> associateWithEntity(List<String> remarkIds, String entityName, String messageId,
      String type);

  void archiveRemark(String remarkId);

  void deleteOrphanRemarks();
}
