// Stand-in for the maker's finance library: where import handlers register for their import type.
package com.dortavik.finance.service.imports;

import com.dortavik.finance.enums.ImportType;
import com.dortavik.finance.service.ImportHandler;

public interface ImportHandlerRegistry {

  void registerHandler(ImportType importType, ImportHandler importHandler);
}
