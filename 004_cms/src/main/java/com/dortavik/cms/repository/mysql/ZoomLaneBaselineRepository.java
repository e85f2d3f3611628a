/*
 * JPA repository for lane baselines keyed by type, origin, destination and cft, read one at a time
 * or in batch.
 */
package com.dortavik.cms.repository.mysql;

import com.dortavik.cms.entity.mysql.ZoomLaneBaseline;
import com.dortavik.cms.enums.LaneBaselineType;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ZoomLaneBaselineRepository extends JpaRepository<ZoomLaneBaseline, Long> {
  ZoomLaneBaseline findByTypeAndOriginAndDestinationAndCftAndIsActiveIsTrue(LaneBaselineType type,
      String origin,
      String destination, Double cft);

  /**
   * Each In filter is independent, so origins {A, B} with destinations {X, Y} also return A to Y;
   * callers must pick out the pairs they asked for.
   */
  List<ZoomLaneBaseline> findByTypeAndOriginInAndDestinationInAndCftInAndIsActiveIsTrue(
      LaneBaselineType type, Collection<String> origin, Collection<String> destination,
      Collection<Double> cft);
}
