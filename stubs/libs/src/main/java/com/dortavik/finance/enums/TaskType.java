// Stand-in for the maker's finance library: kinds of scheduled task.
package com.dortavik.finance.enums;

public enum TaskType {
  LANE_IMPORT,
  LANE_DUPLICATE,
  OU_SNAPSHOT_UPDATE,
  CONTRACT_SAMPLE_DOCUMENT_ACCUMULATOR
}
