/*
 * Maps a service type, or a set of them, to the SSO permission group that holds a given role. Each
 * single-type lookup checks ServiceType.getFTLServices first and then getPTLServices. It returns
 * the prime_ group for the first list, the zoom_ group for the second, and null when neither list
 * contains the type. The set variants test overlap with each list separately, so they may return
 * both groups or an empty set.
 */
package com.dortavik.cms.constants;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public enum SSOPermissionGroup {
  prime_finance_manager, prime_finance_vp, prime_bd_csm, zoom_csm, prime_bd_rm, prime_contract_executive, prime_finance_executive,
  zoom_finance_manager, zoom_revenue_vp, zoom_bd_rm, zoom_finance_executive, cfo;

  public static SSOPermissionGroup getFinanceManager(ServiceType serviceType) {
    // If a type appears in both lists, this check wins and the prime_ group is returned.
    if (ServiceType.getFTLServices().contains(serviceType)) {
      return prime_finance_manager;
    } else if (ServiceType.getPTLServices().contains(serviceType)) {
      return zoom_finance_manager;
    }
    return null;
  }

  /**
   * A null argument gives an empty set. For example, a set holding one FTL type and one PTL type
   * returns both prime_finance_manager and zoom_finance_manager.
   */
  public static Set<SSOPermissionGroup> getFinanceManager(Set<ServiceType> serviceType) {
    Set<SSOPermissionGroup> permissionGroups = new HashSet<>();
    if (serviceType != null && !Collections.disjoint(ServiceType.getFTLServices(), serviceType)) {
      permissionGroups.add(prime_finance_manager);
    }
    if (serviceType != null && !Collections.disjoint(ServiceType.getPTLServices(), serviceType)) {
      permissionGroups.add(zoom_finance_manager);
    }
    return permissionGroups;
  }

  public static Set<SSOPermissionGroup> getFinanceVp(Set<ServiceType> serviceTypes) {
    Set<SSOPermissionGroup> permissionGroups = new HashSet<>();
    if (!Collections.disjoint(ServiceType.getFTLServices(), serviceTypes)) {
      permissionGroups.add(prime_finance_vp);
    }
    // A PTL match adds zoom_revenue_vp, the zoom_ counterpart of prime_finance_vp.
    if (!Collections.disjoint(ServiceType.getPTLServices(), serviceTypes)) {
      permissionGroups.add(zoom_revenue_vp);
    }
    return permissionGroups;
  }

  public static SSOPermissionGroup getFinanceVp(ServiceType serviceType) {
    if (ServiceType.getFTLServices().contains(serviceType)) {
      return prime_finance_vp;
    } else if (ServiceType.getPTLServices().contains(serviceType)) {
      return zoom_revenue_vp;
    }
    return null;
  }

  public static SSOPermissionGroup getCsm(ServiceType serviceType) {
    if (ServiceType.getFTLServices().contains(serviceType)) {
      return prime_bd_csm;
    } else if (ServiceType.getPTLServices().contains(serviceType)) {
      return zoom_csm;
    }
    return null;
  }

  public static SSOPermissionGroup getRm(ServiceType serviceType) {
    if (ServiceType.getFTLServices().contains(serviceType)) {
      return prime_bd_rm;
    } else if (ServiceType.getPTLServices().contains(serviceType)) {
      return zoom_bd_rm;
    }
    return null;
  }

  public static SSOPermissionGroup getFinanceExecutive(ServiceType serviceType) {
    if (ServiceType.getFTLServices().contains(serviceType)) {
      return prime_finance_executive;
    } else if (ServiceType.getPTLServices().contains(serviceType)) {
      return zoom_finance_executive;
    }
    return null;
  }
}
