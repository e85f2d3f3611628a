// Stand-in for the maker's finance library: life of an import (ImportLog.status).
package com.dortavik.finance.enums;

public enum ImportStatus {
  IN_PROGRESS,
  SUCCESS,
  PARTIAL_SUCCESS,
  FAILED,
  INTERRUPTED
}
