/*
 * Combines checks on a contract's service type, service reference and status into one predicate
 * that decides whether a client contract qualifies for a client create or update event.
 */
package com.dortavik.cms.utils;

import com.dortavik.cms.constants.ContractStatus;
import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.entity.mysql.ClientContract;
import com.dortavik.finance.zoom.enums.CNMovementType;

import java.util.function.Predicate;

public final class ClientContractPredicates {

  private static Predicate<ClientContract> isServiceTypeZoomCorporate() {
    // The constant sits on the left, so a null service type yields false rather than throwing.
    return (clientContract) -> ServiceType.ZOOM_CORPORATE.equals(clientContract.getServiceType());
  }

  private static Predicate<ClientContract> isServiceTypeDortavikAir() {
    return (clientContract) -> ServiceType.DORTAVIK_AIR.equals(clientContract.getServiceType());
  }

  private static Predicate<ClientContract> isServiceTypeZoomFranchise() {
    return (clientContract) -> ServiceType.ZOOM_FRANCHISE.equals(clientContract.getServiceType());
  }

  private static Predicate<ClientContract> isForward() {
    // The service reference is a plain string, so it is matched against the enum constant's name,
    // and a null reference fails.
    return (clientContract) -> CNMovementType.FORWARD.name().equals(clientContract.getServiceReference());
  }

  private static Predicate<ClientContract> isStatusActive() {
    return (clientContract) -> ContractStatus.ACTIVE.equals(clientContract.getStatus());
  }

  // Active contracts that are forward Dortavik Air, forward Zoom Corporate or any Zoom Franchise.
  public static Predicate<ClientContract> isApplicableForClientCreateUpdateEvent() {
    // The and and or calls chain left to right, so the final status check covers the whole
    // alternation, and an inactive Zoom Franchise contract fails.
    return (clientContract) -> isServiceTypeDortavikAir().and(isForward())
        .or(isServiceTypeZoomCorporate()
            .and(isForward()))
        .or(isServiceTypeZoomFranchise())
        .and(isStatusActive()).test(clientContract);
  }

  /**
   * The constructor throws, so even reflective instantiation fails.
   */
  private ClientContractPredicates() {
    throw new UnsupportedOperationException(
        "This is a utility class and cannot be instantiated");
  }
}
