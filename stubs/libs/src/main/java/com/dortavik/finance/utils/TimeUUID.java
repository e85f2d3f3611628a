// Stand-in for the maker's finance library: time-based (version 1) UUIDs.
package com.dortavik.finance.utils;

import java.security.SecureRandom;
import java.util.UUID;

public final class TimeUUID {

  /** 100-ns intervals between 1582-10-15 and 1970-01-01. */
  private static final long GREGORIAN_OFFSET = 0x01B21DD213814000L;
  private static final long CLOCK_SEQ_AND_NODE;
  private static long lastTimestamp;

  static {
    SecureRandom random = new SecureRandom();
    long clockSeq = random.nextInt(0x4000) | 0x8000L;
    long node = (random.nextLong() & 0xFFFFFFFFFFFFL) | 0x010000000000L;
    CLOCK_SEQ_AND_NODE = (clockSeq << 48) | node;
  }

  private TimeUUID() {
  }

  public static synchronized UUID createUUID() {
    long timestamp = System.currentTimeMillis() * 10000 + GREGORIAN_OFFSET;
    if (timestamp <= lastTimestamp) {
      timestamp = lastTimestamp + 1;
    }
    lastTimestamp = timestamp;
    long mostSigBits = (timestamp << 32)
        | ((timestamp & 0xFFFF00000000L) >>> 16)
        | 0x1000L
        | ((timestamp >>> 48) & 0x0FFFL);
    return new UUID(mostSigBits, CLOCK_SEQ_AND_NODE);
  }
}
