/*
 * Enumerates five OU lane request states: NEW, three file stages, and FAILED.
 */
package com.dortavik.cms.enums;

public enum OULaneRequestStatus {
  NEW,
  FILE_PREPARED,
  FILE_UPLOADED,
  FILE_MAILED,
  FAILED
}
