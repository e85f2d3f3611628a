/*
 * JPA repository for discounts, combining derived lookups by code, status and date window with
 * queries that find overlapping validity windows and the most recently activated discount. The
 * overlap queries take a window and return discounts with the same code whose window touches it;
 * the update variant leaves out the discount being edited.
 */
package com.dortavik.cms.repository.mysql;

import com.dortavik.cms.constants.DiscountStatus;
import com.dortavik.cms.entity.mysql.Discount;

import java.util.List;

import org.joda.time.DateTime;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface DiscountRepository extends JpaRepository<Discount, Long> {

	Discount findByIdAndIsActiveIsTrue(Long id);
	
	/**
	 * Passing the same instant as start and end finds the discount whose window covers that
	 * instant, with both bounds inclusive.
	 */
	Discount findByCodeAndEffectiveDateLessThanEqualAndExpiryDateGreaterThanEqualAndStatusAndIsActiveIsTrue(
			String discountCode, DateTime start, DateTime end, DiscountStatus status);
	
	List<Discount> findByIdIn(List<Long> ids);
	
	List<Discount> findByStatusAndEffectiveDateIsBeforeAndIsActiveIsTrue(DiscountStatus status, DateTime effectiveDate);
	
	List<Discount> findByStatusNotAndExpiryDateIsBeforeAndIsActiveIsTrue(DiscountStatus status, DateTime expiryDate);
	
	Discount findByCodeAndEffectiveDateLessThanEqualAndExpiryDateGreaterThanEqual(String code, DateTime effectiveDate, DateTime expiryDate);
	
	/**
	 * Only discounts with an ACTIVE ledger entry recorded inside their own validity window
	 * qualify; among those covering the timestamp, the one with the latest such entry is returned.
	 * The timestamp is a Long compared straight against the date columns.
	 */
	@Query(value = "select discount.* FROM discount INNER JOIN entity_action_ledger ON discount.code = entity_action_ledger.entity_code AND entity_action_ledger.entity_type = 'DISCOUNT' AND entity_action_ledger.to_state_code = 'ACTIVE' AND entity_action_ledger.created_timestamp >= discount.effective_date AND entity_action_ledger.created_timestamp <= discount.expiry_date AND discount.code = :discountCode AND discount.effective_date <= :timestamp AND discount.expiry_date >= :timestamp ORDER BY entity_action_ledger.created_timestamp DESC LIMIT 1", nativeQuery = true)
	Discount getActiveDiscount(@Param("discountCode") String discountCode, @Param("timestamp") Long timestamp);
	
	/**
	 * A discount overlaps if it starts inside the range, ends inside it, or spans it; with an
	 * existing window 10 to 20 and a new one 12 to 15, only the third clause matches. Excluding
	 * the given id keeps the edited discount from clashing with itself.
	 */
	@Query("SELECT discount FROM Discount AS discount "
	        + "WHERE discount.code = :code "
	        + "AND discount.id <> :id "
	        + "AND ( discount.effectiveDate BETWEEN :fromDate AND :toDate OR discount.expiryDate BETWEEN :fromDate AND :toDate OR "
	        + "(discount.effectiveDate <= :fromDate AND discount.expiryDate >= :toDate ))")
	List<Discount> getOverlappingDiscountsForUpdate(@Param("id") Long id, @Param("code") String code,
	        @Param("fromDate") DateTime fromDate, @Param("toDate") DateTime toDate);
	
	@Query("SELECT discount FROM Discount AS discount "
	        + "WHERE discount.code = :code "
	        + "AND ( discount.effectiveDate BETWEEN :fromDate AND :toDate OR discount.expiryDate BETWEEN :fromDate AND :toDate OR "
	        + "(discount.effectiveDate <= :fromDate AND discount.expiryDate >= :toDate ))")
	List<Discount> getOverlappingDiscountsForCreate(@Param("code") String code,
	        @Param("fromDate") DateTime fromDate, @Param("toDate") DateTime toDate);
	
	Discount findByInternalCode(String internalCode);
}
