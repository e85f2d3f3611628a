/*
 * Declares a paged read of discounts and a count. Both take the same client, type, effective-date
 * and status filters, so a page and its total agree.
 */
package com.dortavik.cms.dao;

import com.dortavik.cms.constants.DiscountStatus;
import com.dortavik.cms.constants.DiscountType;
import com.dortavik.cms.entity.mysql.Discount;

import java.util.List;

public interface DiscountDao {
    Long getTotalCount(List<String> clientCodes, DiscountType type, Long effectiveFrom, Long effectiveTo, List<DiscountStatus> status);
    List<Discount> getDiscounts(List<String> clientCodes, DiscountType type, Long effectiveFrom, Long effectiveTo, List<DiscountStatus> status,
                                Integer pageNumber, Integer pageSize);
}
