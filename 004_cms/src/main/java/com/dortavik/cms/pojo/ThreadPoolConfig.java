/*
 * Holds four thread-pool sizing values: core thread count, maximum thread count, idle keep-alive
 * in seconds and queue capacity. The values come either from the four-argument constructor or,
 * with the no-argument one, from the class defaults. Each value can still be changed through its
 * setter afterwards. Nothing here checks ranges or that core is at most max.
 */
package com.dortavik.cms.pojo;

import lombok.Getter;

public class ThreadPoolConfig {
  @Getter private int corePoolSize;
  @Getter private int maxPoolSize;
  @Getter private long keepAliveTimeInSec;
  @Getter private int queueSize;

  /**
   * Defaults used only by the no-argument constructor: 2 core, 120 max, 60 seconds keep-alive and
   * a queue of 200.
   */
  private final static int DEFAULT_CORE_POOL_SIZE = 2;
  private final static int DEFAULT_MAX_POOL_SIZE = 120;
  private final static long DEFAULT_KEEP_ALIVE_TIME = 60L;
  private final static int DEFAULT_QUEUE_SIZE = 200;

  public ThreadPoolConfig(int corePoolSize,
                          int maxPoolSize,
                          long keepAliveTimeInSec,
                          int queueSize) {
    this.corePoolSize = corePoolSize;
    this.maxPoolSize = maxPoolSize;
    this.keepAliveTimeInSec = keepAliveTimeInSec;
    this.queueSize = queueSize;
  }

  public ThreadPoolConfig() {
    this.corePoolSize = DEFAULT_CORE_POOL_SIZE;
    this.maxPoolSize = DEFAULT_MAX_POOL_SIZE;
    this.keepAliveTimeInSec = DEFAULT_KEEP_ALIVE_TIME;
    this.queueSize = DEFAULT_QUEUE_SIZE;
  }

    public void setCorePoolSize(final int corePoolSize) {
        this.corePoolSize = corePoolSize;
    }

    public void setMaxPoolSize(final int maxPoolSize) {
        this.maxPoolSize = maxPoolSize;
    }

    public void setKeepAliveTimeInSec(final long keepAliveTimeInSec) {
        this.keepAliveTimeInSec = keepAliveTimeInSec;
    }

    public void setQueueSize(final int queueSize) {
        this.queueSize = queueSize;
    }

    @Override
    public String toString() {
        // Reads through the Lombok-generated getters, so the text always shows the current field
        // values.
        return "ThreadPoolConfig(corePoolSize=" + this.getCorePoolSize() + ", maxPoolSize=" + this.getMaxPoolSize() + ", keepAliveTimeInSec=" + this.getKeepAliveTimeInSec() + ", queueSize=" + this.getQueueSize() + ")";
    }
}
