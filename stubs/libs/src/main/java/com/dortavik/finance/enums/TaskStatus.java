// Stand-in for the maker's finance library: life of a scheduled task.
package com.dortavik.finance.enums;

public enum TaskStatus {
  SCHEDULED,
  RUNNING,
  COMPLETED,
  FAILED
}
