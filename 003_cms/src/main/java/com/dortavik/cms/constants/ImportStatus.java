/*
 * Three import states: created, success and failed, given as plain constants.
 */
package com.dortavik.cms.constants;

public enum ImportStatus {
  CREATED,
  SUCCESS,
  FAILED
}
