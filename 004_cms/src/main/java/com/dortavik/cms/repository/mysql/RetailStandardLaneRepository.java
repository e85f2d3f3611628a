/*
 * JPA repository for retail standard lanes, finding the lane that applies to sets of origin and
 * destination cities at a given time and locking lane rows for a city pair.
 */
package com.dortavik.cms.repository.mysql;

import com.dortavik.cms.entity.mysql.RetailStandardLane;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface RetailStandardLaneRepository extends JpaRepository<RetailStandardLane, Long> {

  /**
   * Of lanes already effective at the timestamp, the one with the highest id wins; an empty
   * Optional means none matched.
   */
  Optional<RetailStandardLane> findTopByOriginCityInAndDestinationCityInAndEffectiveDateLessThanEqualOrderByIdDesc(
      List<String> originCityCode, List<String> destinationCityCode, Long executionTimestamp);

  List<RetailStandardLane> findByOriginCityInAndDestinationCityInAndEffectiveDateLessThanEqualOrderByIdDesc(
      List<String> originCityCode, List<String> destinationCityCode, Long executionTimestamp);

  /**
   * FOR UPDATE holds row locks on the matching rows only until the surrounding transaction ends,
   * so it needs one to keep other writers off the pair.
   */
  @Query(value = "SELECT id FROM retail_standard_lane WHERE origin_city = :originCity AND destination_city = :destinationCity FOR UPDATE", nativeQuery = true)
  List<Long> findIdsByOriginCityAndDestinationCityForUpdate(@Param("originCity") String originCity,
      @Param("destinationCity") String destinationCity);

  Optional<RetailStandardLane> findByCodeAndIsActiveIsTrue(String code);
}
