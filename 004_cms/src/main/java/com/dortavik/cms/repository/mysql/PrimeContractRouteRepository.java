/*
 * Paging Spring Data repository for prime contract routes, used to look routes up by contract,
 * code, status and validity dates and to detect clashes. The overlap queries match routes by
 * contract route hash and treat a route pending contract approval as having the status of its
 * active cloned route status row. Counting queries give per-status counts or a total per contract,
 * and a ledger-joined native query picks the route most recently made ACTIVE for trip tagging.
 */
package com.dortavik.cms.repository.mysql;

import com.dortavik.cms.constants.FreightType;
import com.dortavik.cms.constants.PrimeContractRouteStatus;
import com.dortavik.cms.constants.TripType;
import com.dortavik.cms.entity.mysql.PrimeContractRoute;
import com.dortavik.cms.pojo.PrimeContractRouteStatusPojo;

import java.math.BigInteger;
import java.util.List;

import org.joda.time.DateTime;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface PrimeContractRouteRepository extends PagingAndSortingRepository<PrimeContractRoute, Long> {

	List<PrimeContractRoute> findByCodeIn(List<String> codes);

	List<PrimeContractRoute> findByContractIdAndIsActive(Long contractId, Boolean isActive);

	/**
	 * Returns routes of the listed contracts flagged forceExpire whose status is outside the given
	 * list.
	 */
	List<PrimeContractRoute> findByContractIdInAndStatusNotInAndForceExpireIsTrueAndIsActive(List<Long> contractIds,
			List<PrimeContractRouteStatus> status, Boolean isActive);

	List<PrimeContractRoute> findByContractIdAndStatusNotInAndIsActive(Long contractId,
			List<PrimeContractRouteStatus> status, Boolean isActive);

	PrimeContractRoute findByIdAndIsActive(Long id, Boolean isActive);

	PrimeContractRoute findByCodeAndIsActive(String code, Boolean isActive);

	List<PrimeContractRoute> findByStatusInAndUpdatedTimestampBetweenAndIsActiveIsTrue(List<PrimeContractRouteStatus> status, DateTime fromDate, DateTime toDate);

	List<PrimeContractRoute> findByStatusAndRouteExpiryDateBetweenAndIsActiveIsTrue(PrimeContractRouteStatus status, DateTime fromDate,	DateTime toDate);

	/**
	 * Despite the plural name, a single status is bound to the IN list. One way routes always pass
	 * the trip rule, while other routes pass only once roundTripRefId is set; the effective date
	 * must be strictly before the execution time.
	 */
	@Query("SELECT pcr FROM PrimeContractRoute AS pcr "
			+ "WHERE pcr.status IN ( :statuses ) AND pcr.isActive = true "
			+ "AND pcr.routeEffectiveDate < :executionTimestamp AND (pcr.tripType = 'ONE_WAY_TRIP' or pcr.roundTripRefId is not null) ")
	List<PrimeContractRoute> findByStatusAndRouteEffectiveDateIsBeforeAndIsActiveIsTrue(
			@Param(value = "statuses") PrimeContractRouteStatus statuses,
			@Param(value = "executionTimestamp") DateTime executionTimestamp);

	/**
	 * Same trip type rule as above, with a list of statuses and a strict check that the route
	 * expired before the execution time.
	 */
	@Query("SELECT pcr FROM PrimeContractRoute AS pcr "
			+ "WHERE pcr.status IN ( :statuses ) AND pcr.isActive = true "
			+ "AND pcr.routeExpiryDate < :executionTimestamp AND (pcr.tripType = 'ONE_WAY_TRIP' or pcr.roundTripRefId is not null) ")
	List<PrimeContractRoute> findByStatusInAndRouteExpiryDateIsBeforeAndIsActiveIsTrue(
			@Param(value = "statuses") List<PrimeContractRouteStatus> statuses,
			@Param(value = "executionTimestamp") DateTime executionTimestamp);

	List<PrimeContractRoute> findByContractIdAndRoundTripRefIdIsNotNullAndIsActive(Long contractId,
			Boolean isActive);

	List<PrimeContractRoute> findByIdInAndIsActiveIsTrue(List<Long> routeIds);

	List<PrimeContractRoute> findByStatusInAndForceExpireIsTrueAndIsActiveIsTrue(
			List<PrimeContractRouteStatus> asList);

	/**
	 * The Pageable lets callers read routes with these statuses one page at a time.
	 */
	List<PrimeContractRoute> findByStatusInAndIsActiveIsTrue(
			List<PrimeContractRouteStatus> asList, Pageable pageable);

	/**
	 * The hash is matched with LIKE, so wildcards in routeHash widen the match. AND binds tighter
	 * than OR, so a route counts if its own status is listed or it is PENDING_CONTRACT_APPROVAL
	 * with a listed active cloned status. The new route, its return leg and any route pointing
	 * back at it are left out. Overlap means starting in, ending in, or spanning the range: an
	 * existing route 1 to 31 against a new range 10 to 20 matches only by spanning.
	 */
	@Query("SELECT pcr FROM PrimeContractRoute AS pcr "
			+ "LEFT JOIN ClonedRouteStatus cls ON pcr.code = cls.clonedRouteCode AND cls.isActive = true "
			+ "WHERE pcr.contractRouteHash like :routeHash "
			+ " AND ( pcr.status IN ( :statuses ) OR pcr.status = 'PENDING_CONTRACT_APPROVAL' AND cls.status IN ( :statuses ) )"
			+ "AND pcr.isActive = true " + "AND pcr.id <> :newRouteId "
			+ "AND pcr.id <> :roundTripRefId AND (pcr.roundTripRefId <> :newRouteId OR pcr.roundTripRefId is null)"
			+ "AND ( pcr.routeEffectiveDate BETWEEN :fromDate AND :toDate OR pcr.routeExpiryDate BETWEEN :fromDate AND :toDate OR "
			+ "(pcr.routeEffectiveDate <= :fromDate AND pcr.routeExpiryDate >= :toDate ))")
	List<PrimeContractRoute> getOverlappingRoutesForClient(@Param("newRouteId") Long newRouteId,
			@Param("roundTripRefId") Long roundTripRefId, @Param("routeHash") String routeHash,
			@Param("statuses") List<PrimeContractRouteStatus> statuses, @Param("fromDate") DateTime fromDate,
			@Param("toDate") DateTime toDate);
	
	/**
	 * Finds forward legs whose own hash and whose active return leg's hash both match; the
	 * equality on r.contractRouteHash drops rows where the left join found no return leg. Status
	 * and overlap rules follow getOverlappingRoutesForClient.
	 */
	@Query("SELECT f FROM PrimeContractRoute f "
			+ "LEFT JOIN PrimeContractRoute r on f.roundTripRefId = r.id AND r.isActive = true "
			+ "LEFT JOIN ClonedRouteStatus cls ON f.code = cls.clonedRouteCode AND cls.isActive = true "
			+ "WHERE f.isActive = true"
			+ " AND ( f.status IN ( :statuses ) OR f.status = 'PENDING_CONTRACT_APPROVAL' AND cls.status IN ( :statuses ) )"
			+ "AND f.id <> :newRouteId " + "AND f.contractRouteHash = :forwardRouteHash "
			+ "AND r.contractRouteHash = :returnRouteHash " + "AND (f.routeEffectiveDate BETWEEN :fromDate AND :toDate "
			+ "OR f.routeExpiryDate BETWEEN :fromDate AND :toDate "
			+ "OR (f.routeEffectiveDate <= :fromDate AND f.routeExpiryDate >= :toDate ))")
	List<PrimeContractRoute> getOverlappingForwardRoutesForRoundTrips(@Param("newRouteId") Long newRouteId,
			@Param("forwardRouteHash") String forwardRouteHash,
			@Param("returnRouteHash") String returnRouteHash,
			@Param("statuses") List<PrimeContractRouteStatus> statuses,
			@Param("fromDate") DateTime fromDate,
			@Param("toDate") DateTime toDate);

	/**
	 * Groups the contract's active routes by status and builds one PrimeContractRouteStatusPojo
	 * per status through its constructor; statuses with no routes give no entry.
	 */
	@Query("SELECT new com.dortavik.cms.pojo.PrimeContractRouteStatusPojo(pcr.status, count(pcr.status)) FROM PrimeContractRoute as pcr WHERE pcr.contractId = :contractId AND pcr.isActive = true GROUP BY pcr.status")
	List<PrimeContractRouteStatusPojo> countPrimeContractRouteStatus(@Param("contractId") Long contractId);

	/**
	 * Unlike the grouped count, this counts inactive routes too.
	 */
	@Query("SELECT count(pcr.id) FROM PrimeContractRoute as pcr WHERE pcr.contractId = :contractId ")
	int countByContractId(@Param("contractId") Long contractId);
	
	/**
	 * Returns active routes matching the hash pattern whose window, with both ends inclusive,
	 * contains dateTime.
	 */
	@Query("SELECT pcr FROM PrimeContractRoute AS pcr "
			+ "WHERE pcr.contractRouteHash like :routeHash "
			+ " AND pcr.status in :statuses "
			+ "AND pcr.isActive = true "
			+ "AND pcr.routeEffectiveDate <= :dateTime AND pcr.routeExpiryDate >= :dateTime ")
	List<PrimeContractRoute> getContractRouteWithDateTime(@Param("routeHash") String routeHash,
							@Param("statuses") List<PrimeContractRouteStatus> statuses,
							@Param("dateTime") DateTime dateTime);
	
	List<PrimeContractRoute> findByContractRouteHashLikeAndStatusInAndTripTypeAndVehicleTypeAndFreightTypeAndContractIdInAndIsActiveIsTrue(String contractRouteHash, 
			List<PrimeContractRouteStatus> statuses, TripType tripType, String vehicleType, FreightType freightType, List<Long> contractIds);

	/**
	 * Newest update comes first; this version compares the hash exactly, the next one with LIKE.
	 */
	public List<PrimeContractRoute> findByContractRouteHashAndStatusInAndIsActiveOrderByUpdatedTimestampDesc(String routeHash,
			List<PrimeContractRouteStatus> status, Boolean isActive);

	public List<PrimeContractRoute> findByContractRouteHashLikeAndStatusInAndIsActiveOrderByUpdatedTimestampDesc(String routeHash,
			List<PrimeContractRouteStatus> status, Boolean isActive);

	List<PrimeContractRoute> findByContractIdInAndStatusIn(List<Long> contractIds,
			List<PrimeContractRouteStatus> active);

	/**
	 * Finds the active route whose roundTripRefId points at the given id.
	 */
	PrimeContractRoute findByRoundTripRefIdEqualsAndIsActiveIsTrue(Long id);

	@Transactional(readOnly = true)
	List<PrimeContractRoute> readByContractIdAndTripTypeAndStatusInAndIsActiveIsTrue(Long contractId, TripType tripType, List<PrimeContractRouteStatus> status);

	/**
	 * Among routes with the exact hash, a listed status and an inclusive window around the trip
	 * start, returns the one with the newest ACTIVE ledger entry; a route with several such
	 * entries is ranked by its latest. Statuses go in as strings because the query is native.
	 */
	@Query(value = "select prime_contract_route.* FROM prime_contract_route INNER JOIN entity_action_ledger ON prime_contract_route.code = entity_action_ledger.entity_code AND entity_action_ledger.entity_type = 'ROUTE' AND entity_action_ledger.to_state_code = 'ACTIVE' AND prime_contract_route.route_expiry_date >= :tripStartTimestamp AND prime_contract_route.route_effective_date <= :tripStartTimestamp AND prime_contract_route.status in (:statuses) AND prime_contract_route.contract_route_hash = :contractRouteHash ORDER BY entity_action_ledger.created_timestamp DESC LIMIT 1", nativeQuery = true)
	PrimeContractRoute suggestContractRouteForTagging(@Param("contractRouteHash") String contractRouteHash, @Param("tripStartTimestamp") Long tripStartTimestamp, @Param("statuses") List<String> statuses);
	
	/**
	 * Matches routeExpiryDate by equality, so only routes expiring at exactly the given DateTime
	 * are returned.
	 */
	List<PrimeContractRoute> findByContractIdAndStatusAndRouteExpiryDateAndIsActiveIsTrue(Long id,
			PrimeContractRouteStatus status, DateTime todayDate);
}
