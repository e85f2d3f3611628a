// Stand-in for the prime billing library: Kafka topics it publishes to (written from the callers).
package com.dortavik.prime.billing.constants;

public enum EventTopic {
  PRIME_TRIP_BOOK_UPDATE
}
