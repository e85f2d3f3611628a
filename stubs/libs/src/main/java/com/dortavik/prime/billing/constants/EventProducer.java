// Stand-in for the prime billing library: producers of billing events (written from the callers).
package com.dortavik.prime.billing.constants;

public enum EventProducer {
  CMS
}
