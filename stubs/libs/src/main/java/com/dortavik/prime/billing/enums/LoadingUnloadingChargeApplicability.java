// Stand-in for the prime billing library: values of the LOADING_CHARGES/UNLOADING_CHARGES contract attributes.
package com.dortavik.prime.billing.enums;

public enum LoadingUnloadingChargeApplicability {
  PAID_BY_CLIENT,
  CHARGEABLE_AT_ACTUALS,
  INCLUDED_IN_FREIGHT
}
