/*
 * Manages discounts: upsert with optional activation, single and bulk status changes, scheduled
 * activation or expiry, filtered paged listing, applicability and lookup by code, and updates to
 * the used count.
 */
package com.dortavik.cms.service;

import com.dortavik.cms.constants.DiscountComponent;
import com.dortavik.cms.constants.DiscountStatus;
import com.dortavik.cms.constants.DiscountType;
import com.dortavik.cms.dtos.DiscountDTO;
import com.dortavik.cms.dtos.DiscountInfoDTO;
import com.dortavik.cms.entity.mysql.Discount;
import com.dortavik.finance.enums.StateTransitionResponseCode;
import com.dortavik.finance.response.PaginatedResponse;

import java.util.List;
import java.util.Map;

public interface DiscountService {

  DiscountDTO upsert(DiscountDTO dto, boolean activate);

  /**
   * force is a boxed Boolean, so null is a possible argument. The bulk changeStatuses applies one
   * status to many ids and returns a String-to-String map.
   */
  StateTransitionResponseCode changeStatus(
      Discount discount, DiscountStatus status, Boolean force, String caller);

  /**
   * Takes the status as a String, unlike changeStatus, which takes the DiscountStatus enum.
   */
  Discount autoActivateOrExpire(Discount discount, String status);

  Map<String, String> changeStatuses(List<Long> ids, DiscountStatus status, String updatedBy);

  /**
   * Dates are passed as Long values; page and pageSize are boxed Integers.
   */
  PaginatedResponse<DiscountDTO> getDiscounts(
      List<String> clientCodes, DiscountType discountType, Long startDate, Long endDate,
      List<DiscountStatus> statuses, Integer page, Integer pageSize);

  DiscountInfoDTO checkApplicability(String discountCode);

  List<Discount> getToBeActivatedDiscounts();

  List<Discount> getToBeExpiredDiscounts();

  /**
   * Takes a Long invoiceDate alongside the discount code.
   */
  DiscountInfoDTO getDiscount(String discountCode, Long invoiceDate);

  void updateCurrentUsedCount(String discountCode, Integer count);

  List<DiscountComponent> getDiscountComponents();
}
