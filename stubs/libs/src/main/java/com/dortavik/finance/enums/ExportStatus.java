// Stand-in for the maker's finance library: life of an export job.
package com.dortavik.finance.enums;

public enum ExportStatus {
  CREATED,
  IN_PROGRESS,
  COMPLETED,
  FAILED
}
