/*
 * Runs one-off data migrations over MySQL contract records, each reading 500 records a page and
 * stopping at the first empty page. Two of them rewrite a DIESEL_RATE_SOURCE attribute that holds
 * IOCL_IF_NOT_MY_PETROL_PRICE. The new value is IOCL when every city in the record's
 * CITIES_FOR_DIESEL_RATE attribute is in the IOCL city list fetched once from the meta store, and
 * MY_PETROL_PRICE otherwise. The contract variant saves whole contracts, while the prime-route
 * variant loads each route's active attributes separately and saves only those. The third appends
 * a CN_MOVEMENT_TYPE attribute set to FORWARD to every ZOOM_CORPORATE contract.
 */
package com.dortavik.cms.service.impl;

import com.dortavik.cms.client.MetaStoreClient;
import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.entity.mysql.ClientContract;
import com.dortavik.cms.entity.mysql.ClientContractAttribute;
import com.dortavik.cms.entity.mysql.PrimeContractRoute;
import com.dortavik.cms.entity.mysql.PrimeContractRouteAttribute;
import com.dortavik.cms.repository.mysql.ClientAddressRepository;
import com.dortavik.cms.repository.mysql.ClientContractRepository;
import com.dortavik.cms.repository.mysql.ClientRepository;
import com.dortavik.cms.repository.mysql.ClientSpocRepository;
import com.dortavik.cms.repository.mysql.PrimeContractRouteAttributeRepository;
import com.dortavik.cms.repository.mysql.PrimeContractRouteRepository;
import com.dortavik.cms.service.MigrationService;
import com.dortavik.meta.constants.DieselSource;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.assertj.core.util.Lists;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;

/**
 * The type Migration service.
 */
@Service public class MigrationServiceImpl implements MigrationService {


  private static final Logger log = LoggerFactory
    .getLogger(MigrationServiceImpl.class);

  @Autowired
  ClientRepository clientRepository;

  @Autowired
  ClientAddressRepository clientAddressRepository;

  @Autowired
  ClientSpocRepository clientSpocRepository;

  @Autowired
  private ClientContractRepository clientContractRepository;

  @Autowired
  private MetaStoreClient metaStoreClient;

  @Autowired
  private PrimeContractRouteRepository primeContractRouteRepository;

  @Autowired
  private PrimeContractRouteAttributeRepository primeContractRouteAttributeRepository;

  @Override public String migrateDieselSourceInContracts() {
    log.info(
      "Running migration to change diesel source client contract attribute to IOCL or MY_PETROL_PRICE if it was IOCL_IF_NOT_MY_PETROL_PRICE");
    // Page 0 is fetched before the loop, and each pass fetches the next page at its end. An empty
    // page ends the migration.
    int pageNumber = 0;
    final int pageSize = 500;
    List<ClientContract> clientContracts = clientContractRepository.findAll(PageRequest.of(pageNumber, pageSize)).getContent();
    Long now = DateTime.now().getMillis();
    // The IOCL city list is fetched once, for the current time, and uppercased. Contract cities
    // are uppercased too before lookup, so the comparison ignores case.
    Set<String> ioclCities = metaStoreClient.getDieselCities(DieselSource.IOCL, now).getResponse().stream().distinct().map(String::toUpperCase).collect(
      Collectors.toSet());
    while(CollectionUtils.isNotEmpty(clientContracts)) {
      log.info("Running migration to change diesel source for contract, pageNumber : {}, page : {}", pageNumber, pageSize);
      List<ClientContract> contractsToSave = Lists.newArrayList();
      for(ClientContract clientContract: clientContracts) {
        ClientContractAttribute cities = null;
        ClientContractAttribute source = null;
        // If an attribute name occurs more than once on a contract, the last one in list order is
        // the one used.
        for(ClientContractAttribute clientContractAttribute: clientContract.getAttributes()) {
          if("CITIES_FOR_DIESEL_RATE".equals(clientContractAttribute.getName())) {
            cities = clientContractAttribute;
          }
          if("DIESEL_RATE_SOURCE".equals(clientContractAttribute.getName())) {
            source = clientContractAttribute;
          }
        }
        // Only contracts that hold both attributes and whose source is exactly
        // IOCL_IF_NOT_MY_PETROL_PRICE are changed or saved. A converted contract no longer
        // matches, so rerunning the migration leaves it alone.
        if(cities != null && source != null && DieselSource.IOCL_IF_NOT_MY_PETROL_PRICE.name().equals(source.getValue())) {
          // Cities are split on commas without trimming. With an IOCL set of {A, B}, "a,b" becomes
          // IOCL, but "a, b" yields " B", which misses the set, so the result is MY_PETROL_PRICE.
          List<String> cityList = Lists.newArrayList(cities.getValue().split(","));
          boolean iocl = true;
          // The loop does not stop early; one city missing from the set is enough to make the flag
          // false.
          for(String c : cityList) {
            if (!ioclCities.contains(c.toUpperCase())) {
              iocl = false;
            }
          }
          if(iocl) {
            log.info("diesel source changed : service type : {}, contract code : {} - {}", clientContract.getServiceType(), clientContract.getCode(), DieselSource.IOCL);
            source.setValue(DieselSource.IOCL.name());
          } else {
            log.info("diesel source changed : service type : {}, contract code : {} - {}", clientContract.getServiceType(), clientContract.getCode(), DieselSource.MY_PETROL_PRICE);
            source.setValue(DieselSource.MY_PETROL_PRICE.name());
          }
          // The attribute is changed in place on the contract's own list, so the contract is
          // queued to carry the change when it is saved.
          contractsToSave.add(clientContract);
        }
      }
      // Pages with no matching contracts skip the saveAll call.
      if(CollectionUtils.isNotEmpty(contractsToSave)) {
        clientContractRepository.saveAll(contractsToSave);
      }
      pageNumber++;
      clientContracts = clientContractRepository.findAll(PageRequest.of(pageNumber, pageSize)).getContent();
    }
    log.info("Running migration to change diesel source for contract, done successfully");
    return "Done successfully";
  }

  @Override public String migrateDieselSourceInPrimeContractRoutes() {
    log.info(
      "Running migration to change diesel source client prime contract route attribute to IOCL or MY_PETROL_PRICE if it was IOCL_IF_NOT_MY_PETROL_PRICE");
    int pageNumber = 0;
    final int pageSize = 500;
    // Same paging and decision logic as the contract migration, except that route attributes are
    // not read from the route object.
    List<PrimeContractRoute> primeContractRoutes = primeContractRouteRepository.findAll(PageRequest.of(pageNumber, pageSize)).getContent();
    Long now = DateTime.now().getMillis();
    Set<String> ioclCities = metaStoreClient.getDieselCities(DieselSource.IOCL, now).getResponse().stream().distinct().map(String::toUpperCase).collect(
      Collectors.toSet());
    while(CollectionUtils.isNotEmpty(primeContractRoutes)) {
      log.info("Running migration to change diesel source for prime contract route, pageNumber : {}, page : {}", pageNumber, pageSize);
      List<PrimeContractRouteAttribute> attributesToSave = Lists.newArrayList();
      for(PrimeContractRoute primeContractRoute: primeContractRoutes) {
        PrimeContractRouteAttribute cities = null;
        PrimeContractRouteAttribute source = null;
        // Issues one repository query per route and considers only active attributes, so an
        // inactive DIESEL_RATE_SOURCE row is never changed.
        for(PrimeContractRouteAttribute primeContractRouteAttribute: primeContractRouteAttributeRepository.findByPrimeContractRouteCodeEqualsAndIsActiveIsTrue(primeContractRoute.getCode())) {
          if("CITIES_FOR_DIESEL_RATE".equals(primeContractRouteAttribute.getName())) {
            cities = primeContractRouteAttribute;
          }
          if("DIESEL_RATE_SOURCE".equals(primeContractRouteAttribute.getName())) {
            source = primeContractRouteAttribute;
          }
        }
        if(cities != null && source != null && DieselSource.IOCL_IF_NOT_MY_PETROL_PRICE.name().equals(source.getValue())) {
          List<String> cityList = Lists.newArrayList(cities.getValue().split(","));
          boolean iocl = true;
          for(String c : cityList) {
            if (!ioclCities.contains(c.toUpperCase())) {
              iocl = false;
            }
          }
          if(iocl) {
            log.info("diesel source changed : prime contract route code : {} - {}", primeContractRoute.getCode(), DieselSource.IOCL);
            source.setValue(DieselSource.IOCL.name());
          } else {
            log.info("diesel source changed : prime contract route code : {} - {}", primeContractRoute.getCode(), DieselSource.MY_PETROL_PRICE);
            source.setValue(DieselSource.MY_PETROL_PRICE.name());
          }
          // Only the source attribute is saved, not the route or its city attribute.
          attributesToSave.add(source);
        }
      }
      if(CollectionUtils.isNotEmpty(attributesToSave)) {
        primeContractRouteAttributeRepository.saveAll(attributesToSave);
      }
      pageNumber++;
      primeContractRoutes = primeContractRouteRepository.findAll(PageRequest.of(pageNumber, pageSize)).getContent();
    }
    log.info("Running migration to change diesel source for prime contract route, done successfully");
    return "Done successfully";
  }

  @Override
  public void addCnMovementTypeInCorporateContracts() {
    // Pages through ZOOM_CORPORATE contracts 500 at a time, starting at page 0. The loop exits
    // only when a page comes back empty.
    int iteration = 0;
    while (true) {
      log.info("Executing iteration number : {}", iteration);
      PageRequest pageRequest = PageRequest.of(iteration, 500);
      List<ClientContract> clientContracts = clientContractRepository.findByServiceType(ServiceType.ZOOM_CORPORATE, pageRequest);
      if (CollectionUtils.isEmpty(clientContracts)) {
        log.info("No contracts found in iteration number : {}", iteration);
        break;
      }

      clientContracts.forEach(clientContract -> {
        // Each call builds a new attribute for every matching contract, whatever attributes the
        // contract already has.
        ClientContractAttribute clientContractCnMovementAttribute = ClientContractAttribute.builder()
          .name("CN_MOVEMENT_TYPE").value("FORWARD").build();
        // Setting the back-reference ties the new attribute row to its contract. The record
        // version starts at 0 and the attribute is active.
        clientContractCnMovementAttribute.setContract(clientContract);
        clientContractCnMovementAttribute.setIsActive(Boolean.TRUE);
        clientContractCnMovementAttribute.setRecordVersionNumber(0);

        List<ClientContractAttribute> clientContractAttributes = clientContract.getAttributes();
        clientContractAttributes.add(clientContractCnMovementAttribute);
      });

      // The whole page is saved at once, carrying the appended attributes with it.
      clientContractRepository.saveAll(clientContracts);
      ++iteration;
    }
  }
}
