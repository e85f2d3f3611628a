// Stand-in for the maker's finance library: one kind of CSV export (header line + one line per row object).
package com.dortavik.finance.service.exports;

import com.dortavik.finance.entity.mongo.ExportJob;

import java.util.List;
import java.util.Map;

public interface ExportService {

  String addHeaderLine();

  /** One CSV line for the row object. */
  String handleRow(Object row, String clientContractCode, Map<String, String> training);

  ExportJob getExportJob(String jobCode);

  void executeExport(List<?> rows, ExportJob exportJob);
}
