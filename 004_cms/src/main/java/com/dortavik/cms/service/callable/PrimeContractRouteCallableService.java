/*
 * Declares two operations that each take a time window of two Joda DateTime values plus route
 * codes, returning either a list of strings or a Boolean.
 */
package com.dortavik.cms.service.callable;

import java.util.List;

import org.joda.time.DateTime;

public interface PrimeContractRouteCallableService {

  List<String> getIndents(DateTime startTime, DateTime endTime, String primeContractRouteCode);

  Boolean updateTripIdPrimeContractRouteRelation(DateTime startTime, DateTime endTime,
                                                 String oldPrimeContractRouteCode,
                                                 String newPrimeContractRouteCode);
}
