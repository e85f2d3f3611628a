/*
 * Counts and pages MicroMarket rows with Hibernate Criteria. Each short overload passes null for
 * the created and effective date bounds to its full version. Both full methods apply the same
 * filters through CommonUtils helpers, naming the entity property each filter restricts. Any
 * exception is logged, and the method then returns 0 or an empty list instead of throwing.
 */
package com.dortavik.cms.dao.impl;

import com.google.common.collect.Lists;
import com.dortavik.cms.constants.PrimeContractRouteStatus;
import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.dao.MicroMarketDao;
import com.dortavik.cms.entity.mysql.MicroMarket;
import com.dortavik.cms.utils.CommonUtils;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

@Repository
public class MicroMarketDaoImpl implements MicroMarketDao {

  private static final Logger log = LoggerFactory.getLogger(MicroMarketDaoImpl.class);


  @PersistenceContext
  private EntityManager entityManager;

  @Override
  public Long getMicroMarketCountByFilters(List<String> zoomMMCodes,
      List<PrimeContractRouteStatus> statusList, ServiceType serviceType, Boolean isActive) {
    // The four null date bounds leave only the code, status, service type and active filters able
    // to narrow the count.
    return getMicroMarketCountByFilters(zoomMMCodes, statusList, null, null,
        null, null, serviceType, isActive);
  }

  @Override
  public Long getMicroMarketCountByFilters(List<String> zoomMMCodes,
      List<PrimeContractRouteStatus> statusList, Long createdAtFrom,
      Long createdAtTo, Long effectiveFrom, Long effectiveTo, ServiceType serviceType,
      Boolean isActive) {
    Session s = (Session) entityManager.getDelegate();
    try {
      Criteria criteria = s.createCriteria(MicroMarket.class);

      // Created bounds go to createdTimestamp through the date-time helper, while effective bounds
      // go to effectiveDate through the millis helper; both helpers receive the same criteria.
      CommonUtils.applyDateTimeFilter(createdAtFrom, createdAtTo,
          criteria, "createdTimestamp");

      CommonUtils.applyDateMillisFilter(effectiveFrom, effectiveTo,
          criteria, "effectiveDate");

      CommonUtils.addInRestrictionIfNotNull(criteria, "zoomMMCode", zoomMMCodes);
      CommonUtils.addInRestrictionIfNotNull(criteria, "status", statusList);
      CommonUtils.addRestrictionIfNotNull(criteria, "serviceType", serviceType);
      CommonUtils.addRestrictionIfNotNull(criteria, "isActive", isActive);

      // The rowCount projection turns the query into a count; a null result is reported as 0.
      Long count = (Long) criteria.setProjection(Projections.rowCount())
          .uniqueResult();
      return count == null ? 0l : count;
    } catch (Exception e) {
      log.error("Error in fetching count of elements: " + ExceptionUtils.getFullStackTrace(e));
    }
    return 0l;
  }

  @Override
  public List<MicroMarket> getMicroMarketsByFilters(List<String> zoomMMCodes,
      List<PrimeContractRouteStatus> statusList, ServiceType serviceType, Boolean isActive,
      Integer pageNumber, Integer pageSize) {
    return getMicroMarketsByFilters(zoomMMCodes, statusList, null, null, null,
        null, serviceType, isActive, pageNumber, pageSize);
  }

  @Override
  public List<MicroMarket> getMicroMarketsByFilters(List<String> zoomMMCodes,
      List<PrimeContractRouteStatus> statusList, Long createdAtFrom,
      Long createdAtTo, Long effectiveFrom, Long effectiveTo, ServiceType serviceType, Boolean isActive,
      Integer pageNumber, Integer pageSize) {
    Session s = (Session) entityManager.getDelegate();
    List<MicroMarket> microMarkets = Lists.newArrayList();
    try {
      Criteria criteria = s.createCriteria(MicroMarket.class);

      CommonUtils.applyDateTimeFilter(createdAtFrom, createdAtTo,
          criteria, "createdTimestamp");

      CommonUtils.applyDateMillisFilter(effectiveFrom, effectiveTo,
          criteria, "effectiveDate");

      CommonUtils.addInRestrictionIfNotNull(criteria, "zoomMMCode", zoomMMCodes);
      CommonUtils.addInRestrictionIfNotNull(criteria, "status", statusList);
      CommonUtils.addRestrictionIfNotNull(criteria, "serviceType", serviceType);
      CommonUtils.addRestrictionIfNotNull(criteria, "isActive", isActive);

      // Newest updates come first, so page 1 holds the most recently updated micromarkets.
      criteria.addOrder(Order.desc("updatedTimestamp"));

      // pageSize alone caps the row count; the offset is set only when pageNumber is also given,
      // and a pageNumber without a pageSize is ignored.
      if (pageSize != null) {
        criteria.setMaxResults(pageSize);
      }

      if (pageNumber != null && pageSize != null) {
        // Pages are one-based: page 3 with size 25 skips 50 rows.
        criteria.setFirstResult((pageNumber - 1) * pageSize);
      }

      microMarkets = criteria.list();
      return microMarkets;
    } catch (Exception e) {
      log.error("Error in fetching micromarkets: " + ExceptionUtils.getFullStackTrace(e));
    }
    // On failure this returns an empty list.
    return microMarkets;
  }
}
