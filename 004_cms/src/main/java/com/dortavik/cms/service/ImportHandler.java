package com.dortavik.cms.service;

import com.dortavik.cms.entity.mongo.ImportTemplate;
import com.dortavik.finance.service.document.impl.Row;

/**
 * Callback steps for a file import: preProcess before the rows, handleRow for each row, then
 * postProcess.
 */
public interface ImportHandler {

  void preProcess();

  void postProcess();

  /**
   * additionalParam is the extra argument given to the import, passed unchanged for every row.
   */
  void handleRow(Row row, ImportTemplate importTemplate, String additionalParam);
}
