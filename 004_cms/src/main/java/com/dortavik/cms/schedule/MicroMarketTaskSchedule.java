/*
 * Schedules three micro market jobs: a midnight IST expiry reminder for four lead times, a
 * midnight IST state change pass, and an hourly approval-pending reminder at one threshold. The
 * state pass collects micro markets due to activate and due to expire at a single instant and
 * hands each to the micro market service. It catches runtime failures per item so the rest
 * continue.
 */
package com.dortavik.cms.schedule;

import com.dortavik.cms.entity.mysql.MicroMarket;
import com.dortavik.cms.service.MicroMarketService;
import com.dortavik.cms.service.notification.MicroMarketNotificationService;
import com.dortavik.cms.utils.Constants;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class MicroMarketTaskSchedule {

  private static final Logger log = LoggerFactory.getLogger(MicroMarketTaskSchedule.class);

  @Autowired
  MicroMarketNotificationService microMarketNotificationService;
  @Autowired private MicroMarketService microMarketService;


  /**
   * sendMicroMarketExpiryNotification
   * notifies about micromarkets expiring in two weeks, a week, three days and a day
   */
  @Scheduled(cron = "0 0 0 * * ?", zone = "IST")
  public void sendMicroMarketExpiryNotification() {
    // This job converts the current time to UTC before passing it on, unlike the other jobs here,
    // which use the default zone.
    DateTime currentTimestamp = DateTime.now().withZone(DateTimeZone.UTC);
    log.info("Entering sendMicroMarketExpiryNotification scheduler at {}", currentTimestamp);
    microMarketNotificationService
        .notifyMicroMarketExpiryApproaching(Constants.TWO_WEEKS, currentTimestamp);
    microMarketNotificationService
        .notifyMicroMarketExpiryApproaching(Constants.ONE_WEEK, currentTimestamp);
    microMarketNotificationService
        .notifyMicroMarketExpiryApproaching(Constants.THREE_DAYS, currentTimestamp);
    microMarketNotificationService
        .notifyMicroMarketExpiryApproaching(Constants.ONE_DAY, currentTimestamp);
  }

  /**
   * Auto active or expire micromarkets every day at midnight IST
   */
  @Scheduled(cron = "0 0 0 * * ?", zone = "IST")
  public void autoActivateOrExpireContract() {
    log.info("Entering autoActivateOrExpireMicroMarket scheduler at {}", DateTime.now());
    List<MicroMarket> microMarkets = new ArrayList<>();
    // Both queries use the same instant, 1000 ms ahead of now, so items due within the next second
    // are picked up as well.
    DateTime dateTime = DateTime.now().plus(1000);
    microMarkets.addAll(microMarketService.getToBeActivatedMicroMarkets(dateTime));
    microMarkets.addAll(microMarketService.getToBeExpiredMicroMarkets(dateTime));

    // Logs the count and every code, so the line grows with the number of micro markets.
    log.info("Contract to be expired or activated, size : {}, {}", microMarkets.size(),
        microMarkets.stream().map(MicroMarket::getCode).collect(Collectors.toList()));
    for (MicroMarket microMarket : microMarkets) {
      try {
        microMarketService.checkForAutoStateChange(microMarket);
      } catch (RuntimeException e) {
        log.error("Auto state change failed for micro market {}", microMarket.getCode(), e);
      }
    }
  }

  /**
   * sendMicroMarketPendingForApprovalNotification
   * dispatch notification when microMarket is pending for approval
   */
  @Scheduled(fixedDelay = 3600000L)
  public void sendMicroMarketPendingForApprovalNotification() {
    // Runs one hour after the previous run finishes and, unlike the contract and route jobs,
    // checks only the TAT1 threshold.
    DateTime currentTimestamp = DateTime.now();
    log.info("Entering sendMicroMarketPendingForApprovalNotification scheduler at {}",
        currentTimestamp);
    microMarketNotificationService
        .notifyMicroMarketApprovalPending(Constants.TAT1, currentTimestamp);
  }

}
