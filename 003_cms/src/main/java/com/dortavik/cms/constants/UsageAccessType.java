/*
 * Enumerates usage access types and groups the two external kinds in an immutable Guava list.
 */
package com.dortavik.cms.constants;

import com.google.common.collect.ImmutableList;

import java.util.List;

public enum UsageAccessType {
  INTERNAL,
  EXTERNAL,
  EXTERNAL_TRACKING;

  public static final List<UsageAccessType> EXTERNAL_USAGES = ImmutableList.of(EXTERNAL, EXTERNAL_TRACKING);
}
