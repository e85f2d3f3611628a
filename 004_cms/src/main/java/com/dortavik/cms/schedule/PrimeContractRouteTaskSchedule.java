/*
 * Schedules three prime contract route jobs: a daily 04:00 IST expiry reminder, an hourly reminder
 * for routes waiting at PENDING_FINANCE_MANAGER, and a ten-minute state change pass. Each reminder
 * job calls a private helper once per lead time or threshold. The helper queries routes in a time
 * window around that mark and passes the list, with the mark, to the notification service. The
 * state pass checks activation candidates first, then expiry candidates, passing false as the
 * second argument where the contract job passes true.
 */
package com.dortavik.cms.schedule;

import com.dortavik.cms.constants.PrimeContractRouteStatus;
import com.dortavik.cms.entity.mysql.PrimeContractRoute;
import com.dortavik.cms.service.PrimeContractRouteService;
import com.dortavik.cms.service.notification.PrimeContractRoutesNotificationService;
import com.dortavik.cms.utils.Constants;
import com.dortavik.finance.entity.mysql.base.BaseEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Scheduler for prime contract route related tasks
 */
@Component
public class PrimeContractRouteTaskSchedule {

  private static final Logger log = LoggerFactory.getLogger(PrimeContractRouteTaskSchedule.class);

  @Autowired
  private PrimeContractRouteService primeContractRouteService;

  @Autowired
  private PrimeContractRoutesNotificationService primeContractRoutesNotificationService;

  /**
   * sendPrimeContractRouteExpiryNotification notifies about active routes expiring in a month, two
   * weeks, a week, three days and a day
   */
  @Scheduled(cron = "0 0 4 * * ?", zone = "IST")
  public void sendPrimeContractRouteExpiryNotification() {
    DateTime currentTimestamp = DateTime.now();
    log.info("Entering sendPrimeContractRouteExpiryNotification scheduler at {}", currentTimestamp);
    doSendNotificationsForPeriod(Constants.MONTH, currentTimestamp);
    doSendNotificationsForPeriod(Constants.TWO_WEEKS, currentTimestamp);
    doSendNotificationsForPeriod(Constants.ONE_WEEK, currentTimestamp);
    doSendNotificationsForPeriod(Constants.THREE_DAYS, currentTimestamp);
    doSendNotificationsForPeriod(Constants.ONE_DAY, currentTimestamp);
  }

  /**
   * The window runs from Constants.ONE milliseconds before now plus days, since DateTime.minus
   * takes milliseconds, to Constants.ONE days after that mark; all five calls share one timestamp,
   * so every window is anchored to the same instant.
   */
  private void doSendNotificationsForPeriod(Integer days, DateTime currentTimestamp) {
    List<PrimeContractRoute> routes =
        primeContractRouteService.getPrimeContractRouteByStatusAndExpiryDateRange(
            PrimeContractRouteStatus.ACTIVE,
            currentTimestamp.plusDays(days).minus(Constants.ONE),
            currentTimestamp.plusDays(days).plusDays(Constants.ONE));
    // The route list is passed even when empty; what happens then is left to the notification
    // service.
    primeContractRoutesNotificationService.notifyPrimeContractRouteExpiryApproaching(routes, days);
  }

  /**
   * sendPrimeContractRoutePendingForApprovalNotification dispatch notification when prime
   * contract route is pending for approval at Finance Manager level
   */
  @Scheduled(fixedDelay = 3600000L)
  public void sendPrimeContractRoutePendingForApprovalNotification() {
    DateTime currentTimestamp = DateTime.now();
    log.info(
        "Entering sendPrimeContractRoutePendingForApprovalNotification scheduler at {}",
        currentTimestamp);
    // The helper reads TAT1 and TAT2 as hours.
    doSendNotificationForPendingApproval(Constants.TAT1, currentTimestamp);
    doSendNotificationForPendingApproval(Constants.TAT2, currentTimestamp);
  }

  /**
   * Selects routes whose last update falls near tat hours ago: from Constants.ONE milliseconds
   * before that mark to Constants.ONE hours after it. For example, a run at 10:00 with tat 24
   * starts the window just before 10:00 the previous day.
   */
  private void doSendNotificationForPendingApproval(Integer tat, DateTime currentTimestamp) {
    List<PrimeContractRoute> primeContractRouteList =
        primeContractRouteService.getPrimeContractRouteByStatusInAndLastUpdatedTimestampRange(
            Arrays.asList(PrimeContractRouteStatus.PENDING_FINANCE_MANAGER),
            currentTimestamp.minusHours(tat).minus(Constants.ONE),
            currentTimestamp.minusHours(tat).plusHours(Constants.ONE));
    primeContractRoutesNotificationService.notifyPrimeContractRouteApprovalPending(
        tat, primeContractRouteList);
  }

  /**
   * autoActivateOrExpirePrimeContractRoute every 10 min
   */
  @Scheduled(fixedDelay = 600000)
  public void autoActivateOrExpirePrimeContractRoute() {
    log.info("Entering autoActivateOrExpirePrimeContractRoute scheduler at {}", DateTime.now());
    List<PrimeContractRoute> primeContractRouteList = new ArrayList<>();
    primeContractRouteList.addAll(primeContractRouteService.getToBeActivatedPrimeContractRoutes());
    primeContractRouteList.addAll(primeContractRouteService.getToBeExpiredPrimeContractRoutes());
    // Logs every route id in the batch along with the count.
    log.info(
        "Prime Contract Route to be expired or activated, size : {}, {}",
        primeContractRouteList.size(),
        primeContractRouteList.stream().map(BaseEntity::getId).collect(Collectors.toList()));
    for (PrimeContractRoute primeContractRoute : primeContractRouteList) {
      // No try block surrounds this call, so an exception from one route ends the pass for the
      // remaining routes until the next run.
      primeContractRouteService.checkForAutoStateChange(primeContractRoute, false);
    }
  }
}
