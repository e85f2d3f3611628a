/*
 * Enum with no constants, so values() returns an empty array and no instance can exist.
 */
package com.dortavik.cms.constants;

public enum NotificationSourceType {
  ;
}
