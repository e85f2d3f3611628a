// Stand-in for the maker's finance library: what an import type does with its file (see ImportJobService).
package com.dortavik.finance.service;

import com.dortavik.finance.entity.mongo.ImportLog;
import com.dortavik.finance.entity.mongo.ImportTemplate;
import com.dortavik.finance.service.document.impl.DelimitedFileParser;
import com.dortavik.finance.service.document.impl.Row;
import com.dortavik.finance.service.imports.ErrorLogWriter;

/**
 * Called on one thread per import: preProcess with its own pass over the rows (throwing aborts
 * the whole file), then handleRow for each row (throwing fails that row only), then postProcess.
 */
public interface ImportHandler {

  void preProcess(DelimitedFileParser.RowIterator rowIterator, ErrorLogWriter errorLogWriter,
      String additionalParam);

  void handleRow(Row row, ImportTemplate importTemplate, String additionalParam);

  void postProcess(ImportLog importLog);
}
