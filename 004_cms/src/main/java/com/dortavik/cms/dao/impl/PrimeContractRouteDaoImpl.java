/*
 * Builds JPA Criteria queries over PrimeContractRoute for a filtered, paged listing and a matching
 * row count. Both public methods pass the same filter arguments to getAllPredicates, so a page and
 * its total are computed under identical conditions. Any change to filtering therefore belongs in
 * that one helper. The list query sorts by updatedTimestamp descending and slices by page. The
 * count query selects count over the same root, with no ordering or paging.
 */
package com.dortavik.cms.dao.impl;

import com.dortavik.cms.constants.FreightType;
import com.dortavik.cms.constants.PrimeContractRouteStatus;
import com.dortavik.cms.constants.TripType;
import com.dortavik.cms.dao.PrimeContractRouteDao;
import com.dortavik.cms.entity.mysql.PrimeContractRoute;
import com.dortavik.cms.entity.mysql.PrimeContractRoute_;
import com.dortavik.finance.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Order;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;

@Repository
public class PrimeContractRouteDaoImpl implements PrimeContractRouteDao {

  private static final Logger
      log =
      LoggerFactory.getLogger(PrimeContractRouteDaoImpl.class);

  @Autowired
  private EntityManager entityManager;

  /**
   * Turns each supplied filter into one predicate, and callers AND all of them together through
   * where. A filter counts as supplied when it is non-null, non-blank or non-empty. The isActive
   * predicate is added unconditionally.
   */
  private List<Predicate> getAllPredicates(
      CriteriaBuilder criteriaBuilder,
      Root<PrimeContractRoute> primeContractRouteRoot,
      Long contractId, TripType tripType, String routeHash,
      List<FreightType> freightTypeList,
      List<PrimeContractRouteStatus> statusList,
      Boolean isActive,
      String routeCode,
      String vehicleType) {

    List<Predicate>
        predicates =
        new ArrayList<>();

    if (contractId != null) {
      predicates
          .add(criteriaBuilder
              .equal(primeContractRouteRoot.get(PrimeContractRoute_.contractId), contractId));
    }

    // Every branch with a trip type filters on that exact type. Any type other than ONE_WAY_TRIP
    // also requires roundTripRefId to be null, and with no trip type only that null check applies.
    // So rows that carry a roundTripRefId are returned only for ONE_WAY_TRIP.
    if (tripType != null) {
      if (tripType.equals(TripType.ONE_WAY_TRIP)) {
        predicates
            .add(criteriaBuilder
                .equal(primeContractRouteRoot.get(PrimeContractRoute_.tripType), tripType));
      } else {
        predicates
            .add(criteriaBuilder
                .equal(primeContractRouteRoot.get(PrimeContractRoute_.tripType), tripType));
        predicates.add(criteriaBuilder.isNull(primeContractRouteRoot.get(PrimeContractRoute_.roundTripRefId)));
      }
    } else {
      predicates.add(criteriaBuilder.isNull(primeContractRouteRoot.get(PrimeContractRoute_.roundTripRefId)));
    }

    // A null or empty list adds no condition, so all freight types match; the same holds for
    // statusList below.
    if (!CollectionUtils.isEmpty(freightTypeList)) {
      predicates
          .add(primeContractRouteRoot.get(PrimeContractRoute_.freightType).in(freightTypeList));
    }

    if (!CollectionUtils.isEmpty(statusList)) {
      predicates
          .add(primeContractRouteRoot.get(PrimeContractRoute_.status).in(statusList));
    }

    // Substring match: routeHash "ab" becomes the pattern %ab%, and any % or _ inside routeHash
    // also act as LIKE wildcards.
    if (StringUtils.isNotBlank(routeHash)) {
      predicates
          .add(criteriaBuilder
              .like(primeContractRouteRoot.get(PrimeContractRoute_.contractRouteHash), "%" + routeHash + "%"));
    }

    // Unlike routeHash, routeCode and vehicleType must match exactly.
    if (StringUtils.isNotBlank(routeCode)) {
      predicates
          .add(criteriaBuilder
              .equal(primeContractRouteRoot.get(PrimeContractRoute_.code), routeCode));
    }

    if (StringUtils.isNotBlank(vehicleType)) {
      predicates
          .add(criteriaBuilder
              .equal(primeContractRouteRoot.get(PrimeContractRoute_.vehicleType), vehicleType));
    }

    predicates
        .add(criteriaBuilder.equal(primeContractRouteRoot.get(PrimeContractRoute_.isActive), isActive));

    return predicates;
  }

  @Override
  public List<PrimeContractRoute> getPrimeContractRoutesByContract(
      Long contractId,
      TripType tripType,
      String routeHash,
      List<FreightType> freightTypeList,
      List<PrimeContractRouteStatus> statusList,
      Boolean isActive, String routeCode, String vehicleType,
      Integer pageNumber,
      Integer pageSize) {

    CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
    CriteriaQuery<PrimeContractRoute> criteriaQuery = criteriaBuilder.createQuery(PrimeContractRoute.class);

    Root<PrimeContractRoute> primeContractRouteRoot = criteriaQuery.from(PrimeContractRoute.class);

    List<Predicate>
        predicates =
        getAllPredicates(criteriaBuilder, primeContractRouteRoot, contractId,
            tripType, routeHash, freightTypeList, statusList, isActive, routeCode,
            vehicleType);

    criteriaQuery.select(primeContractRouteRoot)
        .where(predicates.toArray(new Predicate[0]));

    // Newest first; the attribute is named by string rather than through the metamodel, so
    // renaming updatedTimestamp fails only at runtime.
    Order order = criteriaBuilder.desc(primeContractRouteRoot.get("updatedTimestamp"));
    criteriaQuery.orderBy(order);

    TypedQuery typedQuery = entityManager.createQuery(criteriaQuery);
    // Pages are 1-based: pageNumber 3 with pageSize 20 skips 40 rows and returns up to 20. Both
    // values must be non-null, because unboxing null throws NullPointerException, and pageNumber 0
    // gives a negative offset.
    typedQuery.setFirstResult(pageSize * (pageNumber - 1));
    typedQuery.setMaxResults(pageSize);

    List<PrimeContractRoute> primeContractRouteList = typedQuery.getResultList();
    log.info("Prime Contract Route list size {} ", primeContractRouteList.size());
    return primeContractRouteList;
  }

  @Override
  public Long getTotalNumberOfElements(
      Long contractId,
      TripType tripType,
      String routeHash,
      List<FreightType> freightTypeList,
      List<PrimeContractRouteStatus> statusList,
      Boolean isActive, String routeCode, String vehicleType) {
    CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
    CriteriaQuery<Long> criteriaQuery = criteriaBuilder.createQuery(Long.class);

    Root<PrimeContractRoute> primeContractRouteRoot = criteriaQuery.from(PrimeContractRoute.class);

    List<Predicate>
        predicates =
        getAllPredicates(criteriaBuilder, primeContractRouteRoot, contractId,
            tripType, routeHash, freightTypeList, statusList, isActive, routeCode, vehicleType);

    // Counts rows under the same predicates without order or paging, giving the total across all
    // pages.
    criteriaQuery.select(criteriaBuilder.count(primeContractRouteRoot))
        .where(predicates.toArray(new Predicate[0]));
    Long totalElements = entityManager.createQuery(criteriaQuery).getSingleResult();
    log.info("Total no. of elements:{} ", totalElements.toString());
    return totalElements;
  }

}
