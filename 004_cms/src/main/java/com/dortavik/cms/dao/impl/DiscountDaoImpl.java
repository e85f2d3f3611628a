/*
 * Lists discounts one page at a time and counts them, with both queries taking their filters from
 * getAllPredicates. getDiscounts orders by last update, newest first, and treats pageNumber as
 * one-based. getTotalCount applies the same filters with no paging, so it gives the total behind
 * those pages. Every query is limited to active discounts.
 */
package com.dortavik.cms.dao.impl;

import com.dortavik.cms.constants.DiscountStatus;
import com.dortavik.cms.constants.DiscountType;
import com.dortavik.cms.dao.DiscountDao;
import com.dortavik.cms.entity.mysql.Discount;
import com.dortavik.cms.entity.mysql.Discount_;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Order;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;

@Repository
public class DiscountDaoImpl implements DiscountDao {

  private static final Logger log = LoggerFactory.getLogger(DiscountDaoImpl.class);

  @Autowired
  @PersistenceContext
  private EntityManager entityManager;

  @Override
  public List<Discount> getDiscounts(
      List<String> codes,
      DiscountType type,
      Long effectiveFrom,
      Long effectiveTo,
      List<DiscountStatus> statuses,
      Integer pageNumber,
      Integer pageSize) {
    CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
    CriteriaQuery<Discount> criteriaQuery = criteriaBuilder.createQuery(Discount.class);
    Root<Discount> discountRoot = criteriaQuery.from(Discount.class);

    List<Predicate> predicates =
        getAllPredicates(
            criteriaBuilder, discountRoot, codes, type, effectiveFrom, effectiveTo, statuses);

    criteriaQuery.select(discountRoot).where(predicates.toArray(new Predicate[]{}));

    Order order = criteriaBuilder.desc(discountRoot.get(Discount_.updatedTimestamp));
    criteriaQuery.orderBy(order);

    TypedQuery typedQuery = entityManager.createQuery(criteriaQuery);

    // Pages are one-based: page 2 with size 10 skips 10 rows. Both values are unboxed, so neither
    // may be null.
    typedQuery.setFirstResult((pageSize) * (pageNumber - 1));
    typedQuery.setMaxResults(pageSize);

    List<Discount> discountList = typedQuery.getResultList();
    log.info("Fetched {} discounts", discountList.size());
    return discountList;
  }

  @Override
  public Long getTotalCount(
      List<String> codes,
      DiscountType type,
      Long effectiveFrom,
      Long effectiveTo,
      List<DiscountStatus> statuses) {
    CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
    CriteriaQuery<Long> criteriaQuery = criteriaBuilder.createQuery(Long.class);
    Root<Discount> discountRoot = criteriaQuery.from(Discount.class);

    List<Predicate> predicates =
        getAllPredicates(
            criteriaBuilder, discountRoot, codes, type, effectiveFrom, effectiveTo, statuses);

    // Same predicates as getDiscounts but unordered and unpaged.
    criteriaQuery.select(criteriaBuilder.count(discountRoot)).where(predicates.toArray(new
        Predicate[]{}));

    Long totalElements = entityManager.createQuery(criteriaQuery).getSingleResult();
    log.info("Total discounts {} ", totalElements.toString());
    return totalElements;
  }

  private List<Predicate> getAllPredicates(
      CriteriaBuilder criteriaBuilder,
      Root<Discount> discountRoot,
      List<String> codes,
      DiscountType type,
      Long effectiveFrom,
      Long effectiveTo,
      List<DiscountStatus> statuses) {
    List<Predicate> predicates = new ArrayList<>();

    // Spring's CollectionUtils.isEmpty treats null and an empty list alike, so either one skips
    // the code filter.
    if (!CollectionUtils.isEmpty(codes)) {
      predicates.add(discountRoot.get(Discount_.code).in(codes));
    }

    if (type != null) {
      predicates.add(criteriaBuilder.equal(discountRoot.get(Discount_.type), type));
    }

    if (effectiveFrom != null) {
      // The bounds are epoch milliseconds turned into Joda DateTime values; both ends are
      // inclusive and each is optional, so from alone gives an open-ended range.
      final DateTime from = new DateTime(effectiveFrom);
      predicates.add(
          criteriaBuilder.greaterThanOrEqualTo(
              discountRoot.get(Discount_.effectiveDate), from));
    }

    if (effectiveTo != null) {
      final DateTime to = new DateTime(effectiveTo);
      predicates.add(
          criteriaBuilder.lessThanOrEqualTo(discountRoot.get(Discount_.effectiveDate), to));
    }

    if (!CollectionUtils.isEmpty(statuses)) {
      predicates.add(discountRoot.get(Discount_.status).in(statuses));
    }

    // Added unconditionally, so even a call with no filters sees only active discounts.
    predicates.add(criteriaBuilder.equal(discountRoot.get(Discount_.isActive), true));
    return predicates;
  }
}
