// Stand-in for the prime billing library: who pays loading and unloading of a client (written from the callers).
package com.dortavik.prime.billing.dto;

import com.dortavik.prime.billing.enums.LoadingUnloadingChargeApplicability;

import lombok.Data;

@Data
public class LoadingUnloadingApplicabilityDto {
  private LoadingUnloadingChargeApplicability loadingChargeApplicability;
  private LoadingUnloadingChargeApplicability unloadingChargeApplicability;
}
