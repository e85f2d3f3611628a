/*
 * Spring Data JPA repository for ZoomLane rows that mixes derived finders, JPQL queries and native
 * SQL on the zoom_lane table. The read methods select lanes by contract, cft, cities, rate basis,
 * status and date window. Among them are overlap checks against a candidate lane, and newest-match
 * lookups that return a single row or null. The write methods are bulk updates of status and
 * dates: they activate, expire or discard a contract's lanes, and trim or discard negotiated lanes
 * whose parent_standard_lane_code points at a standard lane that changed. Derived and JPQL methods
 * take Joda DateTime, while native queries compare the date columns with Long values, so callers
 * must pass the column's numeric form there.
 */
package com.dortavik.cms.repository.mysql;

import com.dortavik.cms.constants.LaneRateBasis;
import com.dortavik.cms.constants.ZoomLaneStatus;
import com.dortavik.cms.entity.mysql.ZoomLane;

import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

/**
 * Entity ids are Long; PagingAndSortingRepository adds findAll with Sort or Pageable to the
 * methods declared here.
 */
public interface ZoomLaneRepository extends PagingAndSortingRepository<ZoomLane, Long> {

  /**
   * Single-result finder over active rows: no match returns null, and more than one active row
   * with the code makes Spring Data throw IncorrectResultSizeDataAccessException.
   */
  ZoomLane findByCodeAndIsActiveIsTrue(String code);

  /**
   * Unlike the finder above, is_active is not filtered, so an inactive row with this code can be
   * returned; the lookup runs in a read-only transaction.
   */
  @Transactional(readOnly = true)
  ZoomLane readDistinctByCodeEquals(String code);

  /**
   * Same lookup as readDistinctByCodeEquals but without the read-only transaction, so it simply
   * joins whatever transaction the caller has open.
   */
  ZoomLane findDistinctByCodeEquals(String code);

  /**
   * Exact match on contract, origin, destination and cft, limited to active rows whose status is
   * in the list; cft is a Double compared for equality, so callers must pass the stored value
   * exactly.
   */
  List<ZoomLane> findByClientContractCodeAndOriginCityAndDestinationCityAndCftAndStatusInAndIsActiveIsTrue(
      String contractCode, String origin, String destination, Double cft, List<ZoomLaneStatus> status);

  /**
   * Finds lanes in force at a moment: effective on or before currentDate and expiring on or after
   * currentDateN. Passing the same value for both, say 100, matches a lane 50..150 but not
   * 120..200.
   */
  List<ZoomLane> findByClientContractCodeAndCftAndLaneRateBasisAndEffectiveDateLessThanEqualAndExpiryDateGreaterThanEqualAndStatusInAndIsActiveIsTrue(
      String contractCode,
      Double cft,
      LaneRateBasis rateBasis,
      DateTime currentDate,
      DateTime currentDateN,
      List<ZoomLaneStatus> status);

  /**
   * Reverse bounds: only lanes lying wholly inside effectiveDate..expiryDate match. For window
   * 100..200, a lane 120..180 matches while 90..180 and 120..250 do not.
   */
  List<ZoomLane> findByClientContractCodeAndCftAndLaneRateBasisAndEffectiveDateGreaterThanEqualAndExpiryDateLessThanEqualAndStatusInAndIsActiveIsTrue(
      String contractCode,
      Double cft,
      LaneRateBasis rateBasis,
      DateTime effectiveDate,
      DateTime expiryDate,
      List<ZoomLaneStatus> status);

  /*============================ For overlapping lane query ===================*/
  @Query(
      "SELECT zl FROM ZoomLane AS zl WHERE "
          + "zl.clientContractCode = :clientContractCode AND "
          + "zl.code <> :code AND "
          + "zl.laneRateBasis in ('MANUAL','STANDARD') AND "
          + "zl.cft = :cft AND "
          + "zl.originCity = :originCity AND "
          + "zl.destinationCity = :destinationCity AND "
          + "zl.status IN ( :statuses ) AND "
          + "zl.isActive = true AND "
          + "( zl.effectiveDate BETWEEN :fromDate AND :toDate OR "
          + "zl.expiryDate BETWEEN :fromDate AND :toDate OR"
          + " (zl.effectiveDate <= :fromDate AND zl.expiryDate >= :toDate ))")
  List<ZoomLane> getCorporateOverlappingLanes(
      @Param("clientContractCode") String clientContractCode,
      @Param("code") String code,
      @Param("cft") Double cft,
      @Param("originCity") String originCity,
      @Param("destinationCity") String destinationCity,
      @Param("statuses") List<ZoomLaneStatus> statuses,
      @Param("fromDate") DateTime fromDate,
      @Param("toDate") DateTime toDate);

  /**
   * Matches other active MANUAL lanes on the same contract, cft and city pair whose window
   * overlaps fromDate..toDate, using the same three-way test as the corporate query above, which
   * also admits STANDARD. BETWEEN is inclusive, so touching ends count: for range 100..200, lane
   * 50..120 matches by expiry, 150..300 by effective date, 50..300 by the containment clause, and
   * 50..100 matches as well. The code <> :code clause leaves out the lane being checked; a null
   * code makes that comparison unknown in SQL, so no row is returned.
   */
  @Query(
      "SELECT zl FROM ZoomLane AS zl WHERE "
          + "zl.clientContractCode = :clientContractCode AND "
          + "zl.code <> :code AND "
          + "zl.laneRateBasis in ('MANUAL') AND "
          + "zl.cft = :cft AND "
          + "zl.originCity = :originCity AND "
          + "zl.destinationCity = :destinationCity AND "
          + "zl.status IN ( :statuses ) AND "
          + "zl.isActive = true AND "
          + "( zl.effectiveDate BETWEEN :fromDate AND :toDate OR "
          + "zl.expiryDate BETWEEN :fromDate AND :toDate OR"
          + " (zl.effectiveDate <= :fromDate AND zl.expiryDate >= :toDate ))")
  List<ZoomLane> getManualOverlappingLanes(
      @Param("clientContractCode") String clientContractCode,
      @Param("code") String code,
      @Param("cft") Double cft,
      @Param("originCity") String originCity,
      @Param("destinationCity") String destinationCity,
      @Param("statuses") List<ZoomLaneStatus> statuses,
      @Param("fromDate") DateTime fromDate,
      @Param("toDate") DateTime toDate);

  @Query(
      "SELECT zl FROM ZoomLane AS zl WHERE "
          + "zl.clientContractCode = :clientContractCode AND "
          + "zl.code <> :code AND "
          + "zl.cft = :cft AND "
          + "zl.laneRateBasis = 'STANDARD' AND "
          + "zl.status IN ( :statuses ) AND "
          + "zl.isActive = true AND "
          + "( zl.effectiveDate BETWEEN :fromDate AND :toDate OR "
          + "zl.expiryDate BETWEEN :fromDate AND :toDate OR"
          + " (zl.effectiveDate <= :fromDate AND zl.expiryDate >= :toDate ))")
  List<ZoomLane> getStandardOverlappingLanes(
      @Param("clientContractCode") String clientContractCode,
      @Param("code") String code,
      @Param("cft") Double cft,
      @Param("fromDate") DateTime fromDate,
      @Param("toDate") DateTime toDate,
      @Param("statuses") List<ZoomLaneStatus> statuses);

  /**
   * NEGOTIATED lanes conflict only with other negotiated lanes on the same contract, cft and city
   * pair, under the same inclusive overlap test.
   */
  @Query(
      "SELECT zl FROM ZoomLane AS zl WHERE "
          + "zl.clientContractCode = :clientContractCode AND "
          + "zl.code <> :code AND "
          + "zl.cft = :cft AND "
          + "zl.laneRateBasis = 'NEGOTIATED' AND "
          + "zl.originCity = :originCity AND "
          + "zl.destinationCity = :destinationCity AND "
          + "zl.status IN ( :statuses ) AND "
          + "zl.isActive = true AND "
          + "( zl.effectiveDate BETWEEN :fromDate AND :toDate OR "
          + "zl.expiryDate BETWEEN :fromDate AND :toDate OR"
          + " (zl.effectiveDate <= :fromDate AND zl.expiryDate >= :toDate ))")
  List<ZoomLane> getNegotiatedOverlappingLanes(
      @Param("clientContractCode") String clientContractCode,
      @Param("code") String code,
      @Param("cft") Double cft,
      @Param("originCity") String originCity,
      @Param("destinationCity") String destinationCity,
      @Param("statuses") List<ZoomLaneStatus> statuses,
      @Param("fromDate") DateTime fromDate,
      @Param("toDate") DateTime toDate);

  /*============================ Read recent active zoom lane ===================*/
  @Transactional(readOnly = true)
  @Query(
      nativeQuery = true,
      value =
          "SELECT zoom_lane.* "
              + "FROM zoom_lane "
              + "WHERE zoom_lane.client_contract_code = :clientContractCode AND "
              + "zoom_lane.expiry_date >= :timestamp AND "
              + "zoom_lane.effective_date <= :timestamp AND "
              + "zoom_lane.cft = :cft AND "
              + "zoom_lane.origin_city = :origin_city AND "
              + "zoom_lane.destination_city = :destination_city AND "
              + "zoom_lane.lane_rate_basis in :rateBasis AND "
              + "zoom_lane.is_active is true AND zoom_lane.status in ('ACTIVE','EXPIRED')"
              + "ORDER BY zoom_lane.created_timestamp DESC limit 1")
  ZoomLane readRecentActiveLaneForCorporateV2(
      @Param("clientContractCode") String clientContractCode,
      @Param("origin_city") String originCity,
      @Param("destination_city") String destinationCity,
      @Param("cft") Double cft,
      @Param("rateBasis") List<String> rateBasis,
      @Param("timestamp") Long timestampInSec);

  /**
   * Finds the contract-wide standard lane in force at the timestamp: it must carry a snapshot id
   * and null cities. Status may be ACTIVE or EXPIRED, so a row already marked expired still
   * qualifies while its window covers the time. Several matches resolve to the newest
   * created_timestamp through LIMIT 1, and no match yields null.
   */
  @Transactional(readOnly = true)
  @Query(
      nativeQuery = true,
      value =
          "select zoom_lane.* "
              + "FROM zoom_lane "
              + "WHERE zoom_lane.standard_rate_snapshot_id IS NOT NULL AND "
              + "zoom_lane.client_contract_code = :clientContractCode AND "
              + "zoom_lane.cft = :cft AND "
              + "zoom_lane.effective_date <= :timestamp AND "
              + "zoom_lane.expiry_date >= :timestamp AND "
              + "zoom_lane.is_active is true AND "
              + "zoom_lane.status in ('ACTIVE','EXPIRED') AND "
              + "zoom_lane.lane_rate_basis = 'STANDARD' AND "
              + "zoom_lane.origin_city is null AND "
              + "zoom_lane.destination_city is null "
              + "ORDER BY zoom_lane.created_timestamp DESC "
              + "LIMIT 1")
  ZoomLane readRecentActiveSnapshotLaneV2(
      @Param("clientContractCode") String clientContractCode,
      @Param("cft") Double cft,
      @Param("timestamp") Long timestamp);

  /**
   * Newest NEGOTIATED lane on the exact city pair whose window contains the timestamp, with both
   * bounds inclusive; timestamp 150 matches a lane 100..150 but not 151..200.
   */
  @Transactional(readOnly = true)
  @Query(
      nativeQuery = true,
      value =
          "select zoom_lane.* "
              + "FROM zoom_lane "
              + "WHERE zoom_lane.client_contract_code = :clientContractCode AND "
              + "zoom_lane.expiry_date >= :timestamp AND "
              + "zoom_lane.effective_date <= :timestamp AND "
              + "zoom_lane.cft = :cft AND "
              + "zoom_lane.origin_city = :originCity AND "
              + "zoom_lane.destination_city = :destinationCity AND "
              + "zoom_lane.lane_rate_basis = 'NEGOTIATED' AND "
              + "zoom_lane.is_active is true AND zoom_lane.status in ('ACTIVE','EXPIRED') "
              + "ORDER BY zoom_lane.created_timestamp DESC limit 1")
  ZoomLane readRecentActiveNegotiatedLaneV2(
      @Param("clientContractCode") String clientContractCode,
      @Param("cft") Double cft,
      @Param("originCity") String originCity,
      @Param("destinationCity") String destinationCity,
      @Param("timestamp") Long timestamp);

  /**
   * Same lookup for MANUAL lanes: two matches resolve to the row created last, and no match
   * returns null.
   */
  @Transactional(readOnly = true)
  @Query(
      nativeQuery = true,
      value =
          "select zoom_lane.* "
              + "FROM zoom_lane "
              + "WHERE zoom_lane.client_contract_code = :clientContractCode AND "
              + "zoom_lane.expiry_date >= :timestamp AND "
              + "zoom_lane.effective_date <= :timestamp AND "
              + "zoom_lane.cft = :cft AND "
              + "zoom_lane.origin_city = :originCity AND "
              + "zoom_lane.destination_city = :destinationCity AND "
              + "zoom_lane.lane_rate_basis = 'MANUAL' AND "
              + "zoom_lane.is_active is true AND zoom_lane.status in ('ACTIVE','EXPIRED') "
              + "ORDER BY zoom_lane.created_timestamp DESC limit 1")
  ZoomLane readRecentActiveManualLaneV2(
      @Param("clientContractCode") String clientContractCode,
      @Param("cft") Double cft,
      @Param("originCity") String originCity,
      @Param("destinationCity") String destinationCity,
      @Param("timestamp") Long timestamp);

  /**
   * Spring Data's Like uses code as the LIKE pattern without adding wildcards, so callers supply
   * any % themselves. Arguments bind by position: the second and third fill origin and destination
   * city, and the weight argument is compared with cft.
   */
  List<ZoomLane> findByCodeLikeAndOriginCityAndDestinationCityAndCftAndStatusInAndIsActiveIsTrue(
      String code,
      String sourceOuId,
      String destinationOuId,
      Double chargeableNewWeight,
      List<ZoomLaneStatus> zoomLaneStatusesForAutomationFlow);

  /**
   * Each element is an Object[] holding code and then status; statuses are compared as plain
   * strings against excludeStatuses.
   */
  @Deprecated
  @Query(
      nativeQuery = true,
      value =
          "select code, status from zoom_lane where client_contract_code = :contractCode and "
              + "status not in (:excludeStatuses) and is_active = 1")
  List<Object[]> getLaneToExpireDiscard(
      @Param("contractCode") String contractCode,
      @Param("excludeStatuses") List<String> excludeStatuses);

  /**
   * Clips expiry_date to the contract expiry only for listed active lanes that start before it and
   * end after it. With contract expiry 100, a lane 50..150 becomes 50..100, while 100..150 and
   * 20..80 are left as they are.
   */
  @Deprecated
  @Modifying
  @Query(
      nativeQuery = true,
      value =
          "update zoom_lane set expiry_date = :contractExpiryEpoch where code in (:zoomLaneCodes) and "
              + "is_active is true and expiry_date > :contractExpiryEpoch and effective_date < :contractExpiryEpoch")
  void updateExpiryTimestampToMatchContract(
      @Param("zoomLaneCodes") List<String> zoomLaneCodes,
      @Param("contractExpiryEpoch") Long contractExpiryEpoch);

  /**
   * Contract-wide form of the clip above. Lanes starting at or after the new expiry fall to
   * autoDiscardCrushedLanesByNewExpiryOfContractV2, whose effective_date >= test is disjoint from
   * effective_date < here, so the two updates can run in either order. No transaction is declared
   * on these bulk updates, so callers must provide a writable one; entities already loaded in the
   * same persistence context are not refreshed by them.
   */
  @Modifying
  @Query(
      nativeQuery = true,
      value =
          "update zoom_lane set expiry_date = :contractExpiryEpoch where client_contract_code = :contractCode and "
              + "is_active is true and expiry_date > :contractExpiryEpoch and effective_date < :contractExpiryEpoch")
  void updateExpiryTimestampToMatchContractV2(
      @Param("contractCode") String contractCode,
      @Param("contractExpiryEpoch") Long contractExpiryEpoch);

  /**
   * Ascending by effective_date, so callers walking the list see the earliest-starting lane of
   * that rate basis first.
   */
  List<ZoomLane>
      findByClientContractCodeAndLaneRateBasisAndStatusInAndIsActiveIsTrueOrderByEffectiveDate(
          String contractCode, LaneRateBasis rateBasis, List<ZoomLaneStatus> status);

  /**
   * Active MANUAL or STANDARD lanes of any listed contract that start from the given origin. With
   * a List return, the Pageable only limits and offsets the rows; no count query runs.
   */
  @Query(
      "select zl from ZoomLane as zl where zl.status = 'ACTIVE' and zl.clientContractCode in :clientContractCodes and zl.laneRateBasis in ('MANUAL','STANDARD') "
          + "and zl.originCity = :nearestOu and zl.isActive = true")
  List<ZoomLane> findByContractAndOriginCity(
      @Param("clientContractCodes") List<String> clientContractCodes,
      @Param("nearestOu") String nearestOrigin,
      Pageable pageable);

  /**
   * Mirror of the origin query that matches on destination city instead.
   */
  @Query(
      "select zl from ZoomLane as zl where zl.status = 'ACTIVE' and zl.clientContractCode in :clientContractCodes and zl.laneRateBasis in ('MANUAL','STANDARD') "
          + "and zl.destinationCity = :nearestOu and zl.isActive = true")
  List<ZoomLane> findByContractAndDestinationCity(
      @Param("clientContractCodes") List<String> clientContractCodes,
      @Param("nearestOu") String nearestDestination,
      Pageable pageable);

  /**
   * Origin lookup narrowed to a single rate basis, passed as the enum and bound against the mapped
   * laneRateBasis field.
   */
  @Query(
      "select zl from ZoomLane as zl where zl.status = 'ACTIVE' and zl.clientContractCode in :clientContractCodes "
          + "and zl.originCity = :nearestOu and zl.laneRateBasis = :laneRateBasis and zl.isActive = true")
  List<ZoomLane> findLanesByContractCodesAndOUAndLaneRateBasisAndOriginCity(
      @Param("clientContractCodes") List<String> clientContractCodes,
      @Param("nearestOu") String nearestOrigin,
      @Param("laneRateBasis") LaneRateBasis laneRateBasis,
      Pageable pageable);

  /**
   * Destination counterpart of the single-basis origin query above.
   */
  @Query(
      "select zl from ZoomLane as zl where zl.status = 'ACTIVE' and zl.clientContractCode in :clientContractCodes "
          + "and zl.destinationCity = :nearestOu and zl.laneRateBasis = :laneRateBasis and zl.isActive = true")
  List<ZoomLane> findLanesByContractCodesAndOUAndLaneRateBasisAndDestinationCity(
      @Param("clientContractCodes") List<String> clientContractCodes,
      @Param("nearestOu") String nearestDestination,
      @Param("laneRateBasis") LaneRateBasis laneRateBasis,
      Pageable pageable);

  /**
   * Sets every listed active lane to ACTIVE, whatever its current status or dates.
   */
  @Deprecated
  @Modifying
  @Query(
      nativeQuery = true,
      value =
          "update zoom_lane set status = 'ACTIVE' where code in (:zoomLaneCodes) and is_active is true")
  void autoActivateLite(@Param("zoomLaneCodes") List<String> zoomLaneCodes);

  /**
   * Writes toStatus verbatim as a string onto every listed active lane.
   */
  @Deprecated
  @Modifying
  @Query(
      nativeQuery = true,
      value =
          "update zoom_lane set status = :toStatus where code in (:zoomLaneCodes) and is_active is true")
  void autoExpireDiscardLite(
      @Param("zoomLaneCodes") List<String> zoomLaneCodes, @Param("toStatus") String toStatus);

  /**
   * One statement splits the contract's lanes: rows whose status is in unexpiredStatuses become
   * EXPIRED if ACTIVE or APPROVED, and DISCARDED otherwise. If the list holds ACTIVE and one other
   * status S, ACTIVE rows expire and S rows are discarded, while APPROVED rows stay as they are
   * because they are not listed.
   */
  @Modifying
  @Query(
      nativeQuery = true,
      value =
          "UPDATE zoom_lane SET status = CASE WHEN status IN ('ACTIVE', 'APPROVED') THEN 'EXPIRED' ELSE 'DISCARDED' END "
              + "WHERE client_contract_code = :contractCode AND is_active IS true "
              + "AND status IN (:unexpiredStatuses)")
  void autoExpireDiscardLiteV2(
      @Param("contractCode") String contractCode,
      @Param("unexpiredStatuses") List<String> unexpiredStatuses);

  /**
   * Same split across all contracts, applied to lanes whose expiry_date is at or before
   * currentTimestamp; a lane expiring exactly at that value is included.
   */
  @Modifying
  @Query(
      nativeQuery = true,
      value =
          "UPDATE zoom_lane SET status = CASE WHEN status IN ('ACTIVE', 'APPROVED') THEN 'EXPIRED' ELSE 'DISCARDED' END "
              + "WHERE expiry_date <= :currentTimestamp AND is_active IS true "
              + "AND status IN (:unexpiredStatuses)")
  void globalAutoExpireDiscardLiteV2(
      @Param("currentTimestamp") Long currentTimestamp,
      @Param("unexpiredStatuses") List<String> unexpiredStatuses);

  /**
   * Same split for the negotiated lanes linked to one standard lane through
   * parent_standard_lane_code.
   */
  @Modifying
  @Query(
      nativeQuery = true,
      value =
          "UPDATE zoom_lane SET status = CASE WHEN status IN ('ACTIVE', 'APPROVED') THEN 'EXPIRED' ELSE 'DISCARDED' END "
              + "WHERE parent_standard_lane_code = :overlappedStandardLaneCode AND is_active IS true "
              + "AND status IN (:unexpiredStatuses)")
  void autoExpireDiscardNegotiatedLanes(
      @Param("overlappedStandardLaneCode") String overlappedStandardLaneCode,
      @Param("unexpiredStatuses") List<String> unexpiredStatuses);

  /**
   * Discards every active child of the parent with no status or date filter, so children that have
   * already expired become DISCARDED too.
   */
  @Modifying
  @Query(
      nativeQuery = true,
      value =
          "update zoom_lane set status = 'DISCARDED' where parent_standard_lane_code = :parentCode and is_active is true")
  void autoDiscardNegotiatedLaneLite(@Param("parentCode") String parentCode);

  /**
   * When a parent standard lane's start moves to newEffectiveDate, children ending at or before it
   * have no time left and are discarded. With a new start of 100, children 50..90 and 50..100 are
   * discarded, while 50..150 is instead trimmed by updateEffectiveOfNegotiatedLaneLite.
   */
  @Modifying
  @Query(
      nativeQuery = true,
      value =
          "update zoom_lane set status = 'DISCARDED' where parent_standard_lane_code = :parentCode and "
              + "is_active is true and expiry_date <= :newEffectiveDate")
  void autoDiscardCrushedNegotiatedByNewEffective(
      @Param("parentCode") String parentCode, @Param("newEffectiveDate") Long newEffectiveDate);

  /**
   * Counterpart for a new parent expiry: children starting at or after it are discarded. With a
   * new expiry of 100, children 100..150 and 120..200 go, and 50..150 is left for
   * updateExpiryOfNegotiatedLaneLite.
   */
  @Modifying
  @Query(
      nativeQuery = true,
      value =
          "update zoom_lane set status = 'DISCARDED' where parent_standard_lane_code = :parentCode and "
              + "is_active is true and effective_date >= :newExpiryDate")
  void autoDiscardCrushedNegotiatedByNewExpiry(
      @Param("parentCode") String parentCode, @Param("newExpiryDate") Long newExpiryDate);

  /**
   * Discards listed active lanes that would start at or after the contract's new expiry, whatever
   * their status.
   */
  @Deprecated
  @Modifying
  @Query(
      nativeQuery = true,
      value =
          "update zoom_lane set status = 'DISCARDED' where code in (:laneCodes) and is_active is true and "
              + "effective_date >= :contractNewExpiry")
  void autoDiscardCrushedLanesByNewExpiryOfContract(
      @Param("laneCodes") List<String> laneCodes,
      @Param("contractNewExpiry") Long contractNewExpiry);

  /**
   * Moves the start of children that straddle the new parent start onto that value; for 100, child
   * 50..150 becomes 100..150. Its strict bounds never touch rows removed by
   * autoDiscardCrushedNegotiatedByNewEffective, so the two can run in either order.
   */
  @Modifying
  @Query(
      nativeQuery = true,
      value =
          "update zoom_lane set effective_date = :newEffectiveDate where parent_standard_lane_code = :parentCode and"
              + " is_active is true and effective_date < :newEffectiveDate and expiry_date > :newEffectiveDate")
  void updateEffectiveOfNegotiatedLaneLite(
      @Param("parentCode") String parentCode, @Param("newEffectiveDate") Long newEffectiveDate);

  /**
   * Trims children that straddle the new parent expiry; for 100, child 50..150 becomes 50..100.
   * The effective_date < test is disjoint from the discard's effective_date >= test.
   */
  @Modifying
  @Query(
      nativeQuery = true,
      value =
          "update zoom_lane set expiry_date = :newExpiryDate where parent_standard_lane_code = :parentCode and "
              + "is_active is true and expiry_date > :newExpiryDate and effective_date < :newExpiryDate")
  void updateExpiryOfNegotiatedLaneLite(
      @Param("parentCode") String parentCode, @Param("newExpiryDate") Long newExpiryDate);

  /**
   * Batch read of active lanes by code; codes with no active row are simply absent from the
   * result.
   */
  @Transactional(readOnly = true)
  List<ZoomLane> readByCodeInAndIsActiveIsTrue(Set<String> laneCodes);

  /**
   * Discards a contract's active lanes that start at or after its new expiry, whatever their
   * status; for a new expiry of 100, lane 100..150 is discarded.
   */
  @Modifying
  @Query(
      nativeQuery = true,
      value =
          "update zoom_lane set status = 'DISCARDED' where client_contract_code = :contractCode and is_active is true and "
              + "effective_date >= :contractNewExpiry")
  void autoDiscardCrushedLanesByNewExpiryOfContractV2(
      @Param("contractCode") String contractCode,
      @Param("contractNewExpiry") Long contractNewExpiry);

  /**
   * Promotes APPROVED lanes whose window contains currentTime, with effective inclusive and expiry
   * exclusive: at 100, a lane 100..150 activates and 50..100 does not.
   */
  @Modifying
  @Query(
      nativeQuery = true,
      value =
          "update zoom_lane set status = 'ACTIVE' where is_active is true and "
              + "effective_date <= :currentTime and expiry_date > :currentTime and status = 'APPROVED'")
  void activateZoomLanesLite(@Param("currentTime") Long currentTime);

  /**
   * The Page return makes Spring Data issue an extra count query for the total.
   */
  Page<ZoomLane> findByClientContractCodeAndIsActiveIsTrue(String contractCode, Pageable page);

  /**
   * Returns all of the contract's active lanes in the listed statuses, unpaged.
   */
  List<ZoomLane> findByClientContractCodeAndStatusInAndIsActiveIsTrue(
      String contractCode, List<ZoomLaneStatus> allowedLaneStatus);

  /**
   * Counts the contract's active rows; a contract with none gives 0.
   */
  Long countByClientContractCodeAndIsActiveIsTrue(String clientContractCode);

  /**
   * Only effective_date is bounded, so lanes that started by dateTime are returned even after
   * their expiry unless the status set leaves them out.
   */
  @Transactional(readOnly = true)
  List<ZoomLane>
      readByClientContractCodeAndOriginCityInAndDestinationCityInAndStatusInAndEffectiveDateLessThanEqualAndIsActiveIsTrue(
          String contractCode,
          List<String> origins,
          List<String> destination,
          Set<ZoomLaneStatus> allowedLaneStatus,
          DateTime dateTime);

  /**
   * Same as the query above, narrowed further to one cft.
   */
  @Transactional(readOnly = true)
  List<ZoomLane>
      readByClientContractCodeAndCftAndOriginCityInAndDestinationCityInAndStatusInAndEffectiveDateLessThanEqualAndIsActiveIsTrue(
          String contractCode,
          Double cft,
          List<String> origins,
          List<String> destination,
          Set<ZoomLaneStatus> allowedLaneStatus,
          DateTime dateTime);

  /**
   * Each list is an independent IN filter, so a row matches any listed contract with any listed
   * cft and cities, not a paired combination.
   */
  @Transactional(readOnly = true)
  List<ZoomLane>
      readByClientContractCodeInAndCftInAndOriginCityInAndDestinationCityInAndStatusInAndEffectiveDateLessThanEqualAndIsActiveIsTrue(
          List<String> contractCodes,
          List<Double> cfts,
          List<String> origins,
          List<String> destinations,
          Set<ZoomLaneStatus> status,
          DateTime effectiveDate);

  /**
   * Multi-contract form without a cft filter.
   */
  @Transactional(readOnly = true)
  List<ZoomLane>
      readByClientContractCodeInAndOriginCityInAndDestinationCityInAndStatusInAndEffectiveDateLessThanEqualAndIsActiveIsTrue(
          List<String> contractCodes,
          List<String> origins,
          List<String> destinations,
          Set<ZoomLaneStatus> status,
          DateTime effectiveDate);

  /**
   * Takes the contract-wide lane (null cities) with the highest id rather than the newest
   * created_timestamp, and checks neither rate basis, snapshot id nor expiry; no match returns
   * null.
   */
  @Transactional(readOnly = true)
  ZoomLane
      readTopByClientContractCodeAndCftAndStatusInAndEffectiveDateLessThanEqualAndOriginCityIsNullAndDestinationCityIsNullAndIsActiveIsTrueOrderByIdDesc(
          String contractCode, Double cft, Set<ZoomLaneStatus> status, DateTime effectiveDate);
}
