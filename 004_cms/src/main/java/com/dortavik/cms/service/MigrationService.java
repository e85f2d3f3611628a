/*
 * Declares data migrations for the diesel source on contracts and routes, and for the CN movement
 * type on corporate contracts.
 */
package com.dortavik.cms.service;

public interface MigrationService {

  String migrateDieselSourceInContracts();

  String migrateDieselSourceInPrimeContractRoutes();

  void addCnMovementTypeInCorporateContracts();
}
