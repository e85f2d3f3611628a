/*
 * Repository for lanes. readZoomLanes and readTotalCount both build their filters with
 * getAllPredicates: the first returns one page, newest update first, and the second counts every
 * row matching the same filters, so the two can be paired for paging. createBatchLanes and
 * expireLanes write zoom_lane_successor rows. JPA requires an active transaction for their
 * persist, flush and executeUpdate calls.
 */
package com.dortavik.cms.dao.impl;

import com.dortavik.cms.constants.LaneRateBasis;
import com.dortavik.cms.constants.ZoomLaneStatus;
import com.dortavik.cms.dao.ZoomLaneDao;
import com.dortavik.cms.entity.mysql.ZoomLane;
import com.dortavik.cms.entity.mysql.ZoomLaneSuccessor;
import com.dortavik.cms.entity.mysql.ZoomLane_;
import com.dortavik.finance.context.UserContext;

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
 * Lane search over zoom_lane (list and count share getAllPredicates), and the batch create and
 * expiry of zoom_lane_successor rows, which carry the overlap hash.
 */
@Repository
public class ZoomLaneDaoImpl implements ZoomLaneDao {

  private static final Logger log = LoggerFactory.getLogger(ZoomLaneDaoImpl.class);

  @PersistenceContext
  private EntityManager entityManager;

  /**
   * Parameters by position: lane codes, contract code, parent standard lane code, rate basis, cft,
   * active from/to (epoch millis), origin cities, destination cities, statuses, 1-based page, size.
   */
  @Override
  public List<ZoomLane> readZoomLanes(List<String> codes, String contractCode,
      String standardLaneCode, LaneRateBasis rateBasis, Integer cft, Long activeFrom,
      Long activeTo, List<String> fromCities, List<String> destCities,
      List<ZoomLaneStatus> statuses, Integer pageNumber, Integer pageSize) {
    CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
    CriteriaQuery<ZoomLane> criteriaQuery = criteriaBuilder.createQuery(ZoomLane.class);
    Root<ZoomLane> root = criteriaQuery.from(ZoomLane.class);

    // The where clause ANDs every predicate, so with all filters empty only the isActive test
    // remains.
    List<Predicate> predicates = getAllPredicates(criteriaBuilder, root, codes, contractCode,
        standardLaneCode, rateBasis, cft, activeFrom, activeTo, fromCities, destCities, statuses);
    // Sorting by updatedTimestamp descending keeps page boundaries stable only while no lane is
    // updated between calls.
    criteriaQuery.select(root).where(predicates.toArray(new Predicate[0]))
        .orderBy(criteriaBuilder.desc(root.get(ZoomLane_.updatedTimestamp)));

    TypedQuery<ZoomLane> typedQuery = entityManager.createQuery(criteriaQuery);
    // pageNumber counts from 1: page 3 with size 20 skips 40 rows and returns up to 20. Both
    // arguments must be non-null to unbox, and a pageNumber below 1 gives a negative offset, which
    // JPA rejects.
    typedQuery.setFirstResult(pageSize * (pageNumber - 1));
    typedQuery.setMaxResults(pageSize);
    List<ZoomLane> lanes = typedQuery.getResultList();
    log.info("Fetched {} lanes for contract {}", lanes.size(), contractCode);
    return lanes;
  }

  @Override
  public Long readTotalCount(List<String> codes, String contractCode, String standardLaneCode,
      LaneRateBasis rateBasis, Integer cft, Long activeFrom, Long activeTo,
      List<String> fromCities, List<String> destCities, List<ZoomLaneStatus> statuses) {
    CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
    CriteriaQuery<Long> criteriaQuery = criteriaBuilder.createQuery(Long.class);
    Root<ZoomLane> root = criteriaQuery.from(ZoomLane.class);

    List<Predicate> predicates = getAllPredicates(criteriaBuilder, root, codes, contractCode,
        standardLaneCode, rateBasis, cft, activeFrom, activeTo, fromCities, destCities, statuses);
    // Same predicates but no ordering or paging, so the result is the number of all matching rows,
    // which a caller can compare against page size.
    criteriaQuery.select(criteriaBuilder.count(root))
        .where(predicates.toArray(new Predicate[0]));
    return entityManager.createQuery(criteriaQuery).getSingleResult();
  }

  /**
   * Persists the lanes as active rows; ZoomLaneSuccessor.onCreate fills the creator, timestamps and
   * overlap hash.
   */
  @Override
  public void createBatchLanes(List<ZoomLaneSuccessor> zoomLanes, Long effectiveDate) {
    // Each lane is marked active before it is persisted, so expireLanes, which only touches active
    // rows, can later end it.
    zoomLanes.forEach(zoomLane -> {
      zoomLane.setIsActive(Boolean.TRUE);
      entityManager.persist(zoomLane);
    });
    // Flushing sends the inserts now, so failures such as constraint violations surface inside
    // this call instead of at commit.
    entityManager.flush();
    log.info("Created {} successor lanes", zoomLanes.size());
  }

  /**
   * Ends, at expiryTimestamp, every active successor lane with one of the overlap hashes that is in
   * effect by then and would otherwise run past it. Lanes taking effect later are left alone.
   */
  @Override
  public void expireLanes(List<String> overlapHashes, Long expiryTimestamp) {
    // A null or empty list returns at once, so no update runs with an empty IN list.
    if (CollectionUtils.isEmpty(overlapHashes)) {
      return;
    }
    // The epoch millis become a DateTime in the JVM default zone, used both as the new end and as
    // the bound in the conditions.
    DateTime expiryDate = new DateTime(expiryTimestamp);
    // With expiry at T: a lane effective from T−10 with no end gets T; a lane effective from T−10
    // ending at T+5 gets T. A lane already ending at T−1 is untouched, and so is one effective
    // from T+1. A lane effective exactly at T is included and ends at T. A bulk JPQL update skips
    // the persistence context and entity callbacks, so updatedTimestamp and lastUpdatedBy are set
    // here by hand, and already loaded ZoomLaneSuccessor objects keep their old expiryDate.
    int updated = entityManager.createQuery("update ZoomLaneSuccessor zl set zl.expiryDate = :expiryDate, "
        + "zl.updatedTimestamp = :now, zl.lastUpdatedBy = :userId where zl.overlapHash in (:hashes) "
        + "and zl.isActive = true and zl.effectiveDate <= :expiryDate "
        + "and (zl.expiryDate is null or zl.expiryDate > :expiryDate)")
        .setParameter("expiryDate", expiryDate)
        .setParameter("now", DateTime.now())
        .setParameter("userId", UserContext.current().getUserId())
        .setParameter("hashes", overlapHashes)
        .executeUpdate();
    // updated is the count of rows the database changed, which can be fewer than the number of
    // hashes.
    log.info("Expired {} successor lanes at {}", updated, expiryTimestamp);
  }

  /**
   * Each filter is added only when its argument is non-null and, for strings and lists, non-empty.
   * The isActive test is always added last.
   */
  private List<Predicate> getAllPredicates(CriteriaBuilder criteriaBuilder, Root<ZoomLane> root,
      List<String> codes, String contractCode, String standardLaneCode, LaneRateBasis rateBasis,
      Integer cft, Long activeFrom, Long activeTo, List<String> fromCities,
      List<String> destCities, List<ZoomLaneStatus> statuses) {
    List<Predicate> predicates = new ArrayList<>();
    if (!CollectionUtils.isEmpty(codes)) {
      predicates.add(root.get(ZoomLane_.code).in(codes));
    }
    // StringUtils.isEmpty treats both null and "" as no filter.
    if (!StringUtils.isEmpty(contractCode)) {
      predicates.add(criteriaBuilder.equal(root.get(ZoomLane_.clientContractCode), contractCode));
    }
    if (!StringUtils.isEmpty(standardLaneCode)) {
      predicates.add(
          criteriaBuilder.equal(root.get(ZoomLane_.parentStandardLaneCode), standardLaneCode));
    }
    if (rateBasis != null) {
      predicates.add(criteriaBuilder.equal(root.get(ZoomLane_.laneRateBasis), rateBasis));
    }
    if (cft != null) {
      // The Integer is widened to a double before comparison, so a cft of 6 matches a stored 6.0.
      predicates.add(criteriaBuilder.equal(root.get(ZoomLane_.cft), cft.doubleValue()));
    }
    // A lane matches when its validity overlaps [activeFrom, activeTo]; both bounds are inclusive.
    if (activeFrom != null) {
      // With activeFrom 1000 and activeTo 2000: a lane effective at 1500 with no expiry matches,
      // and so does one expiring exactly at 1000. A lane expiring at 999 fails here, and one
      // effective at 2001 fails the next test.
      predicates.add(criteriaBuilder.or(root.get(ZoomLane_.expiryDate).isNull(),
          criteriaBuilder.greaterThanOrEqualTo(root.get(ZoomLane_.expiryDate),
              new DateTime(activeFrom))));
    }
    // Given alone, activeTo keeps every lane in effect by then, whatever its expiry.
    if (activeTo != null) {
      predicates.add(criteriaBuilder.lessThanOrEqualTo(root.get(ZoomLane_.effectiveDate),
          new DateTime(activeTo)));
    }
    if (!CollectionUtils.isEmpty(fromCities)) {
      predicates.add(root.get(ZoomLane_.originCity).in(fromCities));
    }
    if (!CollectionUtils.isEmpty(destCities)) {
      predicates.add(root.get(ZoomLane_.destinationCity).in(destCities));
    }
    if (!CollectionUtils.isEmpty(statuses)) {
      predicates.add(root.get(ZoomLane_.status).in(statuses));
    }
    // Equality with true also drops rows whose isActive is null, since SQL compares null as
    // unknown.
    predicates.add(criteriaBuilder.equal(root.get(ZoomLane_.isActive), true));
    return predicates;
  }
}
