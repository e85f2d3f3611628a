// Stand-in for the prime billing library: where extra pickup/delivery stops are charged (written from the callers).
package com.dortavik.prime.billing.enums;

public enum MultiplePickupDeliveryApplicability {
  NOT_APPLICABLE,
  APPLICABLE_ON_PICKUP,
  APPLICABLE_ON_DELIVERY,
  APPLICABLE_ON_PICKUP_DELIVERY
}
