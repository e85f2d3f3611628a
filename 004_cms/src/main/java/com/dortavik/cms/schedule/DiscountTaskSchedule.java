/*
 * Every ten minutes after the previous run ends, fetches discounts due to expire and due to
 * activate and moves each to EXPIRED or ACTIVE through the discount service with a system reason
 * text. Expiry is applied before activation. Each discount is handled in its own try block, so one
 * failure is logged and the rest still run.
 */
package com.dortavik.cms.schedule;

import com.dortavik.cms.constants.DiscountStatus;
import com.dortavik.cms.entity.mysql.Discount;
import com.dortavik.cms.service.DiscountService;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Scheduler for discount related tasks
 */
@Component
public class DiscountTaskSchedule {

  private static final Logger log = LoggerFactory.getLogger(DiscountTaskSchedule.class);

  @Autowired DiscountService discountService;

  /**
   * autoActivateOrExpireDiscount every 10 min
   */
  @Scheduled(fixedDelay = 600000)
  public void autoActivateOrExpireDiscount() {
    // The logged size is the sum of both lists, so it does not separate expiries from activations.
    log.info("Entering autoActivateOrExpireDiscount scheduler at {}", DateTime.now());
    // Results are copied into new ArrayLists, so the loops iterate local lists rather than the
    // collections the service returns.
    List<Discount> activateDiscounts = new ArrayList<>();
    List<Discount> expireDiscounts = new ArrayList<>();
    activateDiscounts.addAll(discountService.getToBeActivatedDiscounts());
    expireDiscounts.addAll(discountService.getToBeExpiredDiscounts());
    log.info(
        "Discounts to be expired or activated, size : {}",
        activateDiscounts.size() + expireDiscounts.size());
    for (Discount discount : expireDiscounts) {
      try {
        discountService.changeStatus(discount, DiscountStatus.EXPIRED, true, "Periodic System action");
      } catch (Exception e) {
        log.error("Error in expiring discount with code = {}. Error - {}", discount.getCode(), e);
      }
    }
    for (Discount discount : activateDiscounts) {
      try {
        discountService.changeStatus(discount, DiscountStatus.ACTIVE, true, "Periodic System action");
      } catch (Exception e) {
        log.error("Error in activating discount with code = {}. Error - {}", discount.getCode(), e);
      }
    }
  }
}
