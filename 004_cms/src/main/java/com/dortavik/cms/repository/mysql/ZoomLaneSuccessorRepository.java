/*
 * Spring Data JPA repository for ZoomLaneSuccessor rows that repeats the lane repository's lookups
 * by contract, city, cft and status and adds lookups by lane reference. The reads take Joda
 * DateTime and bound only the effective date. The three native updates on zoom_lane_successor
 * compare dates with Long values and move rows between statuses: APPROVED to ACTIVE, unexpired to
 * EXPIRED, and empty windows to DISCARDED.
 */
package com.dortavik.cms.repository.mysql;

import com.dortavik.cms.constants.ZoomLaneStatus;
import com.dortavik.cms.entity.mysql.ZoomLaneSuccessor;

import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface ZoomLaneSuccessorRepository
    extends PagingAndSortingRepository<ZoomLaneSuccessor, Long> {

  @Transactional(readOnly = true)
  List<ZoomLaneSuccessor>
      readByClientContractCodeAndOriginCityInAndDestinationCityInAndStatusInAndEffectiveDateLessThanEqualAndIsActiveIsTrue(
          String contractCode,
          List<String> origins,
          List<String> destination,
          Set<ZoomLaneStatus> allowedLaneStatus,
          DateTime dateTime);

  @Transactional(readOnly = true)
  List<ZoomLaneSuccessor>
      readByClientContractCodeInAndOriginCityInAndDestinationCityInAndStatusInAndEffectiveDateLessThanEqualAndIsActiveIsTrue(
          List<String> contractCodes,
          List<String> origins,
          List<String> destinations,
          Set<ZoomLaneStatus> status,
          DateTime effectiveDate);

  /**
   * Filters by lane reference instead of contract and applies no status filter, so successors in
   * any status that started by effectiveDate are returned.
   */
  @Transactional(readOnly = true)
  List<ZoomLaneSuccessor>
      readByLaneReferenceInAndOriginCityInAndDestinationCityInAndEffectiveDateLessThanEqualAndIsActiveIsTrue(
          List<String> laneReferences,
          List<String> origins,
          List<String> destinations,
          DateTime effectiveDate);

  @Transactional(readOnly = true)
  List<ZoomLaneSuccessor>
      readByClientContractCodeAndCftAndOriginCityInAndDestinationCityInAndStatusInAndEffectiveDateLessThanEqualAndIsActiveIsTrue(
          String contractCode,
          Double cft,
          List<String> origins,
          List<String> destination,
          Set<ZoomLaneStatus> allowedLaneStatus,
          DateTime dateTime);

  @Transactional(readOnly = true)
  List<ZoomLaneSuccessor>
      readByLaneReferenceInAndCftAndOriginCityInAndDestinationCityInAndEffectiveDateLessThanEqualAndIsActiveIsTrue(
          List<String> laneReferences,
          Double cft,
          List<String> origins,
          List<String> destinations,
          DateTime effectiveDate);

  /**
   * Returns the contract-wide successor (null cities) with the highest id that started by
   * effectiveDate, or null when there is none.
   */
  @Transactional(readOnly = true)
  ZoomLaneSuccessor
      readTopByClientContractCodeAndCftAndStatusInAndEffectiveDateLessThanEqualAndOriginCityIsNullAndDestinationCityIsNullAndIsActiveIsTrueOrderByIdDesc(
          String contractCode, Double cft, Set<ZoomLaneStatus> status, DateTime effectiveDate);

  /**
   * Promotes APPROVED rows once effective_date is reached; expiry_date is not checked here, and
   * expireLite is what moves rows whose window has ended.
   */
  @Modifying
  @Query(
      nativeQuery = true,
      value =
          "update zoom_lane_successor set status = 'ACTIVE' where is_active is true and "
              + "effective_date <= :currentTime and status = 'APPROVED'")
  void activateZoomLanesSuccessorLite(@Param("currentTime") Long currentTime);

  /**
   * Unlike the lane table's split, every listed status goes to EXPIRED; no row is discarded by
   * this update.
   */
  @Modifying
  @Query(
      nativeQuery = true,
      value =
          "UPDATE zoom_lane_successor SET status = 'EXPIRED' WHERE expiry_date <= :currentTimestamp AND is_active IS true "
              + "AND status IN (:unexpiredStatuses)")
  void expireLite(
      @Param("currentTimestamp") Long currentTimestamp,
      @Param("unexpiredStatuses") List<String> unexpiredStatuses);

  /**
   * Discards every row whose window is empty or inverted, such as effective 100 with expiry 100 or
   * 90, with no is_active or status filter.
   */
  @Modifying
  @Query(
      nativeQuery = true,
      value = "UPDATE zoom_lane_successor SET status = 'DISCARDED' WHERE expiry_date <= effective_date ")
  void discardLite();

  @Transactional(readOnly = true)
  ZoomLaneSuccessor readDistinctByCodeEquals(String code);

  /**
   * code is used as the LIKE pattern as given, so callers add any wildcards themselves.
   */
  List<ZoomLaneSuccessor>
      findByCodeLikeAndOriginCityAndDestinationCityAndCftAndStatusInAndIsActiveIsTrue(
          String code,
          String origin,
          String destination,
          Double cft,
          List<ZoomLaneStatus> zoomLaneStatuses);
}
