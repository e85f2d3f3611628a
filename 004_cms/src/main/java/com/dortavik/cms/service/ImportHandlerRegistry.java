/*
 * Declares how an import handler is registered for an import type.
 */
package com.dortavik.cms.service;

import com.dortavik.cms.constants.ImportType;

public interface ImportHandlerRegistry {

  void registerHandler(ImportType type, ImportHandler importHandler);
}
