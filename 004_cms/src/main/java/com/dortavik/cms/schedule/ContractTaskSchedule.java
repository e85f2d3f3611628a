/*
 * Runs three Spring-scheduled jobs over client contracts: a daily 04:00 IST expiry reminder, an
 * hourly approval-pending reminder, and a 15-minute job that moves contracts between states. The
 * state job gathers contracts due to activate or expire and hands each to the contract service. It
 * then copies each expiring contract's expiry date onto that contract's prime contract routes and
 * re-checks those routes. Last, it trims zoom lanes for each expiring contract code. All the
 * expiry bookkeeping in that job comes from the to-be-expired list only; activated contracts get
 * just the state check.
 */
package com.dortavik.cms.schedule;

import com.dortavik.cms.cache.ICacheFactory;
import com.dortavik.cms.constants.TripType;
import com.dortavik.cms.entity.mysql.ClientContract;
import com.dortavik.cms.entity.mysql.PrimeContractRoute;
import com.dortavik.cms.service.ClientContractService;
import com.dortavik.cms.service.PrimeContractRouteService;
import com.dortavik.cms.service.ZoomLaneService;
import com.dortavik.cms.service.notification.ContractNotificationService;
import com.dortavik.cms.utils.Constants;
import com.dortavik.finance.entity.mysql.base.BaseEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.assertj.core.util.Lists;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * Scheduler for contract related tasks
 */
@Component
public class ContractTaskSchedule {

  private static final Logger log = LoggerFactory.getLogger(ContractTaskSchedule.class);

  @Autowired private ClientContractService clientContractService;

  @Autowired private PrimeContractRouteService primeContractRouteService;

  @Autowired private ZoomLaneService zoomLaneService;

  @Autowired private ContractNotificationService contractNotificationService;

  @Autowired
  private ICacheFactory cacheFactory;

  /**
   * sendContractExpiryNotification
   * notifies about contracts expiring in a month, two weeks, a week, three days and a day
   */
  @Scheduled(cron = "0 0 4 * * ?", zone = "IST")
  public void sendContractExpiryNotification() {
    // All five calls share one timestamp, so each reminder window is measured from the same
    // instant even if earlier calls take time.
    DateTime currentTimestamp = DateTime.now();
    log.info("Entering sendContractExpiryNotification scheduler at {}", currentTimestamp);
    contractNotificationService.notifyContractExpiryApproaching(Constants.MONTH, currentTimestamp);
    contractNotificationService.notifyContractExpiryApproaching(
        Constants.TWO_WEEKS, currentTimestamp);
    contractNotificationService.notifyContractExpiryApproaching(Constants.ONE_WEEK, currentTimestamp);
    contractNotificationService.notifyContractExpiryApproaching(Constants.THREE_DAYS, currentTimestamp);
    contractNotificationService.notifyContractExpiryApproaching(Constants.ONE_DAY, currentTimestamp);

  }

  /**
   * sendContractPendingForApprovalNotification
   * dispatch notification when contract is pending for approval
   */
  @Scheduled(fixedDelay = 3600000L)
  public void sendContractPendingForApprovalNotification() {

    // fixedDelay of 3600000 ms waits one hour after each run finishes; TAT1 and TAT2 are checked
    // against the same timestamp.
    DateTime currentTimestamp = DateTime.now();
    log.info("Entering sendContractPendingForApprovalNotification scheduler at {}",
        currentTimestamp);
    contractNotificationService.notifyContractApprovalPending(Constants.TAT1, currentTimestamp);
    contractNotificationService.notifyContractApprovalPending(Constants.TAT2, currentTimestamp);

  }


  /**
   * Runs every 15 minutes, first run begins 15 minutes after startup.
   * Auto active or expire client contracts and force expire their routes
   */
  @Scheduled(fixedDelay = 900000, initialDelay = 900000)
  public void autoActivateOrExpireContract() {
    log.info("Entering autoActivateOrExpireContract scheduler at {}", DateTime.now());
    // Activation candidates are added first, so in the loop below contracts are checked for
    // activation before expiry.
    List<ClientContract> contractsToExecuteAutoStateChange = new ArrayList<>();
    List<ClientContract> toBeExpiredContracts = clientContractService.getToBeExpiredContracts();
    contractsToExecuteAutoStateChange.addAll(clientContractService.getToBeActivatedContracts());
    contractsToExecuteAutoStateChange.addAll(toBeExpiredContracts);

    // Keyed by id for route lookups and by code for lane trimming; a repeated id or code keeps the
    // last contract's expiry, since HashMap.put overwrites.
    Map<Long, DateTime> contractIdToExpiry = new HashMap<>();
    Map<String, DateTime> contractCodeToExpiry = new HashMap<>();
    toBeExpiredContracts.forEach(
        ec -> {
          contractIdToExpiry.put(ec.getId(), ec.getExpiryTimestamp());
          contractCodeToExpiry.put(ec.getCode(), ec.getExpiryTimestamp());
        });

    // Routes are looked up before any contract's state is changed in this run.
    List<PrimeContractRoute> routesToForceExpire =
        primeContractRouteService.getRoutesToForceExpire(
            Lists.newArrayList(contractIdToExpiry.keySet()));
    // Collectors.toMap throws IllegalStateException if two routes share an id.
    Map<Long, Long> routeToContract =
        routesToForceExpire
            .stream()
            .collect(Collectors.toMap(BaseEntity::getId, PrimeContractRoute::getContractId));

    log.info("Contract to be expired or activated or discarded, size : {}",
        contractsToExecuteAutoStateChange.size());
    for (ClientContract contract : contractsToExecuteAutoStateChange) {
      clientContractService.checkForAutoStateChange(contract);
    }

    log.info("Routes to be force expired: {}", routesToForceExpire.size());
    for (PrimeContractRoute route : routesToForceExpire) {
      // The route id resolves to its contract id, then to that contract's expiry, so each route
      // gets its contract's expiry date; the route is saved even when the state check below is
      // skipped.
      route.setRouteExpiryDate(contractIdToExpiry.get(routeToContract.get(route.getId())));
      primeContractRouteService.save(route);
      // A round-trip route with no round-trip reference id keeps its new expiry date but skips the
      // auto state change.
      if (route.getTripType().equals(TripType.ROUND_TRIP)
          && route.getRoundTripRefId() == null) {
        continue;
      }
      primeContractRouteService.checkForAutoStateChange(route, true);
    }

    // With no expiring contracts there are no lanes to trim.
    if (CollectionUtils.isEmpty(contractCodeToExpiry)) {
      return;
    }

    for (Map.Entry<String, DateTime> contractToExpiry : contractCodeToExpiry.entrySet()) {
      long time = System.currentTimeMillis();
      log.info("Running lane sanity for contract {}", contractToExpiry.getKey());
      // Elapsed time is logged in whole seconds by integer division, e.g. 2500 ms shows as 2.
      autoExpireDiscardTrimEffectedLanes(contractToExpiry);
      log.info(
          "Lane sanity completed in {} sec for contract {}",
          (System.currentTimeMillis() - time) / 1000,
          contractToExpiry.getKey());
    }
  }

  /**
   * For one contract code, first runs the lite auto expire/discard on its lanes, then updates lane
   * expiry using the contract's expiry in epoch milliseconds.
   */
  private void autoExpireDiscardTrimEffectedLanes(
      final Map.Entry<String, DateTime> clientContractToExpiry) {
    zoomLaneService.autoExpireDiscardLiteV2(clientContractToExpiry.getKey());
    zoomLaneService.updateExpiryOfLanesAsPerContractV2(clientContractToExpiry.getKey(),
        clientContractToExpiry.getValue().getMillis());
  }

}
