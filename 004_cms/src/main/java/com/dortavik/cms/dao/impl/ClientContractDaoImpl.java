/*
 * Reads active client contracts for paged listings, and pairs each read with a count on the same
 * filters so a page and its total agree. The PageRequest pair builds a JPA Criteria query from
 * getAllPredicates over a left join to the client. The consignor-code pair concatenates HQL text,
 * runs it on the Hibernate Session with an inner join to the client by code, and can also join
 * contract attributes. Criteria skips only null filters and always matches serviceType; HQL also
 * skips empty strings, empty lists and a null serviceType.
 */
package com.dortavik.cms.dao.impl;

import com.google.common.collect.Lists;
import com.dortavik.cms.constants.ContractStatus;
import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.dao.ClientContractDao;
import com.dortavik.cms.entity.mysql.Client;
import com.dortavik.cms.entity.mysql.ClientContract;
import com.dortavik.cms.entity.mysql.ClientContract_;
import com.dortavik.cms.entity.mysql.Client_;
import com.dortavik.cms.exceptions.CMSException;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Join;
import javax.persistence.criteria.JoinType;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.hibernate.Session;
import org.hibernate.query.Query;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class ClientContractDaoImpl implements ClientContractDao {

  private static final Logger log = LoggerFactory.getLogger(ClientContractDaoImpl.class);

  /**
   * This is the container-injected entity manager. The Criteria methods query it directly, and the
   * HQL methods reach its Hibernate Session through getDelegate.
   */
  @PersistenceContext
  private EntityManager entityManager;

  @Override
  public List<ClientContract> getClientContractByCriteria(
      String clientCode,
      String parentClientCode,
      List<ContractStatus> contractStatuses,
      ServiceType serviceType,
      String codePattern,
      PageRequest pageRequest) {

    CriteriaBuilder cb = entityManager.getCriteriaBuilder();
    CriteriaQuery<ClientContract> cq = cb.createQuery(ClientContract.class);
    Root<ClientContract> contractRoot = cq.from(ClientContract.class);
    // The LEFT join keeps contracts that have no client row. A clientCode or parentClientCode
    // filter still drops them, because those predicates compare the joined client columns.
    Join<ClientContract, Client> clientRoot = contractRoot.join(ClientContract_.client, JoinType.LEFT);

    List<Predicate> predicates = getAllPredicates(cb, contractRoot, clientRoot, clientCode, parentClientCode, contractStatuses, serviceType, codePattern);

    cq.select(contractRoot).where(predicates.toArray(new Predicate[]{}));
    TypedQuery typedQuery = entityManager.createQuery(cq);
    // Pages start at 1 here. Page 1 with size 10 starts at row 0, and page 3 starts at row 20.
    typedQuery.setFirstResult(pageRequest.getPageSize() * (pageRequest.getPageNumber() - 1));
    typedQuery.setMaxResults(pageRequest.getPageSize());
    return typedQuery.getResultList();
  }

  /**
   * Uses the same join and predicates as the PageRequest reader above but selects
   * count(contractRoot), so the total matches what that reader pages through.
   */
  @Override
  public Long getClientContractCountByCriteria(
      String clientCode,
      String parentClientCode,
      List<ContractStatus> contractStatuses,
      ServiceType serviceType,
      String codePattern) {

    CriteriaBuilder cb = entityManager.getCriteriaBuilder();
    CriteriaQuery<Long> cq = cb.createQuery(Long.class);
    Root<ClientContract> contractRoot = cq.from(ClientContract.class);
    Join<ClientContract, Client> clientRoot = contractRoot.join(ClientContract_.client, JoinType.LEFT);

    List<Predicate> predicates = getAllPredicates(cb, contractRoot, clientRoot, clientCode, parentClientCode, contractStatuses, serviceType, codePattern);

    cq.select(cb.count(contractRoot)).where(predicates.toArray(new Predicate[]{}));
    // A count query with no grouping yields exactly one row, so getSingleResult always has a
    // value.
    return entityManager.createQuery(cq).getSingleResult();
  }

  /**
   * Both Criteria methods share this predicate list so they filter identically. serviceType and
   * isActive = true are always added. The code and parent-code filters are added whenever
   * non-null, even when the string is empty. A null or empty status list adds no status filter at
   * all.
   */
  private List<Predicate> getAllPredicates(
      CriteriaBuilder cb, Root<ClientContract> contractRoot, Join<ClientContract, Client> clientRoot,
      String clientCode, String parentClientCode, List<ContractStatus> contractStatuses,
      ServiceType serviceType, String codePattern) {
    List<Predicate> predicates = new ArrayList<>();
    // serviceType is compared unconditionally, unlike the HQL overloads, which skip it when null.
    predicates.add(cb.equal(contractRoot.get(ClientContract_.serviceType), serviceType));

    if (clientCode != null) {
      predicates.add(cb.equal(clientRoot.get(Client_.code), clientCode));
    }
    if (parentClientCode != null) {
      predicates.add(cb.equal(clientRoot.get(Client_.parentCode), parentClientCode));
    }
    if (!CollectionUtils.isEmpty(contractStatuses)) {
      predicates.add(contractRoot.get(ClientContract_.status).in(contractStatuses));
    }
    if (null != codePattern) {
      // The pattern is wrapped for a contains match: "AB" becomes "%AB%" and matches codes such as
      // "XAB1". Any % or _ inside codePattern also acts as a LIKE wildcard.
      predicates.add(cb.like(contractRoot.get(ClientContract_.code), "%" + codePattern + "%"));
    }
    predicates.add(cb.equal(contractRoot.get(ClientContract_.isActive), true));
    return predicates;
  }

  /**
   * Builds the HQL text in one pass and binds its parameters in a second pass that tests the same
   * conditions. Any clause added to the text needs its binding added under the identical
   * condition; otherwise Hibernate rejects the query for an unbound or unknown parameter. The
   * paged HQL overload below repeats this logic, so change both together.
   */
  @Override
  public Long getClientContractCountByCriteria(
      String clientCode,
      String clientParentCode,
      List<ContractStatus> contractStatuses,
      ServiceType serviceType, String codePattern,
      List<String> zoomConsignorCodes) {
    // Works only while Hibernate is the JPA provider, since the delegate is cast to a Hibernate
    // Session.
    Session s = (Session) entityManager.getDelegate();
    try {
      // The inner join on client code drops contracts with no matching Client row, unlike the
      // Criteria methods. The client join is what lets the parent-code filter work.
      String sql = "select count(contract) from ClientContract contract "
          + "inner join Client client on client.code = contract.clientCode ";
      // The consignor join text ends with its own where clause. The flag stops a second where
      // being appended, and in both cases the text then ends inside a where clause, so every later
      // filter can begin with "and".
      boolean whereClauseApplied = false;
      if (!CollectionUtils.isEmpty(zoomConsignorCodes)) {
        // Keeps contracts with an active ZOOM_CONSIGNOR_CODE attribute whose value is in the list.
        // A contract with several such attribute rows joins once per row.
        sql += "inner join ClientContractAttribute clientContractAttribute on contract.id = " +
            "clientContractAttribute.contract.id and clientContractAttribute.name = 'ZOOM_CONSIGNOR_CODE' " +
            "and clientContractAttribute.value in :zoomConsignorCodes and clientContractAttribute.isActive = 1 " +
            "where contract.isActive = 1 ";
        whereClauseApplied = true;
      }
      if (!whereClauseApplied) {
        sql += " where contract.isActive=1 ";
      }

      // StringUtils.isNotEmpty treats null and "" alike, so either one adds no client filter.
      if (StringUtils.isNotEmpty(clientCode)) {
        sql += " and contract.clientCode = :clientCode ";
      }
      if (StringUtils.isNotEmpty(clientParentCode)) {
        sql += " and client.parentCode = :parentCode ";
      }
      // A null or empty status list adds no filter, so contracts of every status are counted.
      if (!CollectionUtils.isEmpty(contractStatuses)) {
        sql += " and contract.status in :statuses ";
      }
      if (serviceType != null) {
        sql += " and contract.serviceType = :serviceType ";
      }
      if (StringUtils.isNotEmpty(codePattern)) {
        sql += " and contract.code like :codePattern ";
      }

      Query query = s.createQuery(sql);
      // Binding repeats the conditions used to build the text, one for one. Lists go through
      // setParameterList so the in clauses expand to each element.
      if (!CollectionUtils.isEmpty(zoomConsignorCodes)) {
        query.setParameterList("zoomConsignorCodes", zoomConsignorCodes);
      }
      if (StringUtils.isNotEmpty(clientCode)) {
        query.setParameter("clientCode", clientCode);
      }
      if (StringUtils.isNotEmpty(clientParentCode)) {
        query.setParameter("parentCode", clientParentCode);
      }
      if (!CollectionUtils.isEmpty(contractStatuses)) {
        query.setParameterList("statuses", contractStatuses);
      }
      if (serviceType != null) {
        query.setParameter("serviceType", serviceType);
      }
      if (StringUtils.isNotEmpty(codePattern)) {
        // Uses the same contains-match wrapping as the Criteria path: "AB" is bound as "%AB%".
        query.setParameter("codePattern", "%" + codePattern + "%");
      }
      // The count comes back as a Long, and a null result becomes 0.
      Long count = (Long) query.uniqueResult();
      return count == null ? 0L : count;
    } catch (Exception e) {
      // Any failure while building, binding or running the query is logged with its full stack
      // trace. The caller then gets a CMSException that carries only the message.
      log.error("Error in fetching count of contracts: " + ExceptionUtils.getFullStackTrace(e));
      throw new CMSException("Error in fetching count of contracts");
    }
  }

  /**
   * Uses the same HQL text and bindings as the count overload above, but selects the contract
   * entity and applies optional paging. The filter blocks must stay identical in both methods, or
   * the total will not match the pages.
   */
  @Override
  public List<ClientContract> getClientContractByCriteria(
      String clientCode,
      String clientParentCode,
      List<ContractStatus> contractStatuses,
      ServiceType serviceType,
      String codePattern,
      List<String> zoomConsignorCodes, Integer pageNumber, Integer pageSize) {
    Session s = (Session) entityManager.getDelegate();
    List<ClientContract> contracts = Lists.newArrayList();
    try {
      String sql = "select contract from ClientContract contract "
          + "inner join Client client on client.code = contract.clientCode ";
      boolean whereClauseApplied = false;
      if (!CollectionUtils.isEmpty(zoomConsignorCodes)) {
        sql += "inner join ClientContractAttribute clientContractAttribute on contract.id =" +
            " clientContractAttribute.contract.id and clientContractAttribute.name = 'ZOOM_CONSIGNOR_CODE' " +
            "and clientContractAttribute.value in :zoomConsignorCodes and clientContractAttribute.isActive = 1 " +
            "where contract.isActive = 1 ";
        whereClauseApplied = true;
      }
      if (!whereClauseApplied) {
        sql += " where contract.isActive=1 ";
      }

      if (StringUtils.isNotEmpty(clientCode)) {
        sql += " and contract.clientCode = :clientCode ";
      }
      if (StringUtils.isNotEmpty(clientParentCode)) {
        sql += " and client.parentCode = :parentCode ";
      }
      if (!CollectionUtils.isEmpty(contractStatuses)) {
        sql += " and contract.status in :statuses ";
      }
      if (serviceType != null) {
        sql += " and contract.serviceType = :serviceType ";
      }
      if (StringUtils.isNotEmpty(codePattern)) {
        sql += " and contract.code like :codePattern ";
      }

      Query query = s.createQuery(sql);
      if (!CollectionUtils.isEmpty(zoomConsignorCodes)) {
        query.setParameterList("zoomConsignorCodes", zoomConsignorCodes);
      }
      if (StringUtils.isNotEmpty(clientCode)) {
        query.setParameter("clientCode", clientCode);
      }
      if (StringUtils.isNotEmpty(clientParentCode)) {
        query.setParameter("parentCode", clientParentCode);
      }
      if (!CollectionUtils.isEmpty(contractStatuses)) {
        query.setParameterList("statuses", contractStatuses);
      }
      if (serviceType != null) {
        query.setParameter("serviceType", serviceType);
      }
      if (StringUtils.isNotEmpty(codePattern)) {
        query.setParameter("codePattern", "%" + codePattern + "%");
      }
      // With a null pageSize every matching row is returned. pageSize without pageNumber returns
      // the first page, and pageNumber without pageSize is ignored.
      if (pageSize != null) {
        query.setMaxResults(pageSize);
      }
      if (pageNumber != null && pageSize != null) {
        // Pages start at 1: pageNumber 3 with pageSize 25 gives first result 50, which returns
        // rows 51 to 75.
        query.setFirstResult((pageNumber - 1) * pageSize);
      }
      contracts = query.list();
      return contracts;
    } catch (Exception e) {
      // The log gets the full stack trace, while the CMSException thrown to the caller carries
      // only the message.
      log.error("Error in fetching contracts: " + ExceptionUtils.getFullStackTrace(e));
      throw new CMSException("Error in fetching contracts");
    }
  }
}
