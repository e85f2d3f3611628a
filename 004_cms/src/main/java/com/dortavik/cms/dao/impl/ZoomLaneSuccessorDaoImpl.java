/*
 * Builds and runs one paged JPA Criteria query over ZoomLaneSuccessor rows. When no lane
 * references are given it returns an empty list without querying. Otherwise it restricts to those
 * references and to rows whose isActive is true, and adds one AND-ed predicate for each optional
 * filter that is set. Results are ordered by most recent update first and cut to a single page,
 * then logged and returned.
 */
package com.dortavik.cms.dao.impl;

import com.dortavik.cms.constants.LaneRateBasis;
import com.dortavik.cms.constants.ZoomLaneStatus;
import com.dortavik.cms.dao.ZoomLaneSuccessorDao;
import com.dortavik.cms.entity.mysql.ZoomLaneSuccessor;
import com.dortavik.cms.entity.mysql.ZoomLaneSuccessor_;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Lane search over zoom_lane_successor, limited to the contract's active lane references.
 */
@Repository
public class ZoomLaneSuccessorDaoImpl implements ZoomLaneSuccessorDao {

  private static final Logger log = LoggerFactory.getLogger(ZoomLaneSuccessorDaoImpl.class);

  @PersistenceContext
  private EntityManager entityManager;

  /**
   * Parameters by position: lane codes, contract code, lane references, parent standard lane code,
   * rate basis, cft, active from/to (epoch millis), origin cities, destination cities, statuses,
   * 1-based page, size. No lane reference means no lanes.
   */
  @Override
  public List<ZoomLaneSuccessor> readZoomLanes(List<String> codes, String contractCode,
      List<String> laneReferences, String standardLaneCode, LaneRateBasis rateBasis, Integer cft,
      Long activeFrom, Long activeTo, List<String> fromCities, List<String> destCities,
      List<ZoomLaneStatus> statuses, Integer pageNumber, Integer pageSize) {
    // Returning here keeps the query below from ever running with an empty list in the lane
    // reference IN predicate.
    if (CollectionUtils.isEmpty(laneReferences)) {
      return new ArrayList<>(0);
    }
    CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
    CriteriaQuery<ZoomLaneSuccessor> criteriaQuery =
        criteriaBuilder.createQuery(ZoomLaneSuccessor.class);
    Root<ZoomLaneSuccessor> root = criteriaQuery.from(ZoomLaneSuccessor.class);

    List<Predicate> predicates = new ArrayList<>();
    // This predicate is always present, so results are a subset of the given references whatever
    // other filters are set.
    predicates.add(root.get(ZoomLaneSuccessor_.laneReference).in(laneReferences));
    if (!CollectionUtils.isEmpty(codes)) {
      predicates.add(root.get(ZoomLaneSuccessor_.code).in(codes));
    }
    // StringUtils.isEmpty treats both null and "" as absent, so an empty contract code does not
    // filter anything.
    if (!StringUtils.isEmpty(contractCode)) {
      predicates.add(criteriaBuilder
          .equal(root.get(ZoomLaneSuccessor_.clientContractCode), contractCode));
    }
    if (!StringUtils.isEmpty(standardLaneCode)) {
      predicates.add(criteriaBuilder
          .equal(root.get(ZoomLaneSuccessor_.parentStandardLaneCode), standardLaneCode));
    }
    if (rateBasis != null) {
      predicates.add(criteriaBuilder.equal(root.get(ZoomLaneSuccessor_.laneRateBasis), rateBasis));
    }
    if (cft != null) {
      // cft is compared as a double, e.g. 6 matches a stored 6.0.
      predicates.add(criteriaBuilder.equal(root.get(ZoomLaneSuccessor_.cft), cft.doubleValue()));
    }
    // A lane matches when its validity overlaps [activeFrom, activeTo]; both bounds are inclusive.
    if (activeFrom != null) {
      // A null expiry date counts as open-ended, so such lanes pass any activeFrom. A lane
      // expiring exactly at activeFrom still matches.
      predicates.add(criteriaBuilder.or(root.get(ZoomLaneSuccessor_.expiryDate).isNull(),
          criteriaBuilder.greaterThanOrEqualTo(root.get(ZoomLaneSuccessor_.expiryDate),
              new DateTime(activeFrom))));
    }
    if (activeTo != null) {
      // This bound has no null branch, so a lane with a null effective date drops out whenever
      // activeTo is set, because an SQL comparison with NULL is never true.
      predicates.add(criteriaBuilder.lessThanOrEqualTo(root.get(ZoomLaneSuccessor_.effectiveDate),
          new DateTime(activeTo)));
    }
    if (!CollectionUtils.isEmpty(fromCities)) {
      predicates.add(root.get(ZoomLaneSuccessor_.originCity).in(fromCities));
    }
    if (!CollectionUtils.isEmpty(destCities)) {
      predicates.add(root.get(ZoomLaneSuccessor_.destinationCity).in(destCities));
    }
    if (!CollectionUtils.isEmpty(statuses)) {
      predicates.add(root.get(ZoomLaneSuccessor_.status).in(statuses));
    }
    // Inactive rows never come back, even when a status filter would match them.
    predicates.add(criteriaBuilder.equal(root.get(ZoomLaneSuccessor_.isActive), true));

    criteriaQuery.select(root).where(predicates.toArray(new Predicate[0]))
        .orderBy(criteriaBuilder.desc(root.get(ZoomLaneSuccessor_.updatedTimestamp)));
    TypedQuery<ZoomLaneSuccessor> typedQuery = entityManager.createQuery(criteriaQuery);
    // pageNumber is 1-based: page 3 of size 20 skips 20 * (3 - 1) = 40 rows. Both values are
    // unboxed here, so a null page number or size throws NullPointerException.
    typedQuery.setFirstResult(pageSize * (pageNumber - 1));
    typedQuery.setMaxResults(pageSize);
    List<ZoomLaneSuccessor> lanes = typedQuery.getResultList();
    log.info("Fetched {} successor lanes for contract {}", lanes.size(), contractCode);
    return lanes;
  }
}
