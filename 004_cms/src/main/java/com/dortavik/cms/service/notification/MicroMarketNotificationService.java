/*
 * Micro-market notification hooks: a status change given the micro market and a prior route
 * status, plus timed expiry and approval-pending checks that take a turnaround value and run
 * timestamp.
 */
package com.dortavik.cms.service.notification;

import com.dortavik.cms.constants.PrimeContractRouteStatus;
import com.dortavik.cms.entity.mysql.MicroMarket;

import org.joda.time.DateTime;

public interface MicroMarketNotificationService {

    public void notifyMicroMarketStatusUpdate(MicroMarket microMarket, PrimeContractRouteStatus from);

    public void notifyMicroMarketExpiryApproaching(Integer tat, DateTime executionTimestamp);

    public void notifyMicroMarketApprovalPending(Integer tat, DateTime executionTimestamp);

}
