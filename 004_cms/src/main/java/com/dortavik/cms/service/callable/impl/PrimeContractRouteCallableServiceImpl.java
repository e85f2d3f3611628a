/*
 * A Spring service that implements the route-code contract by returning a fixed result from every
 * call without reading any argument, so callers always get an empty list or true, whatever the
 * input.
 */
package com.dortavik.cms.service.callable.impl;

import com.dortavik.cms.service.callable.PrimeContractRouteCallableService;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class PrimeContractRouteCallableServiceImpl implements PrimeContractRouteCallableService {

  private static final Logger log = LoggerFactory.getLogger(PrimeContractRouteCallableServiceImpl.class);

  @Value("${planning.uri}")
  private String planningURI;

  @Autowired
  RestTemplate restTemplate;

  @Override
  public List<String> getIndents(final DateTime startTime, final DateTime endTime, final String primeContractRouteCode) {
    // A new mutable list is built on each call, so a caller may add to it without affecting what
    // later calls return.
    return new ArrayList<>();
  }

  @Override
  public Boolean updateTripIdPrimeContractRouteRelation(final DateTime startTime, final DateTime endTime,
                                                        final String oldPrimeContractRouteCode,
                                                        final String newPrimeContractRouteCode) {
    // Autoboxed to Boolean.TRUE, which is never null, so callers can unbox it without a null
    // check.
    return true;
  }
}
