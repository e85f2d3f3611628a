// Stand-in for the distributed-lock library: namespaces of the service's locks (written from the callers).
package com.dortavik.distributed.enums;

public enum LockNamespace {
  CONTRACT_SAMPLE_DOCUMENT,
  LANE_IMPORT,
  CMS_TASK,
  LANE_EXPIRE
}
