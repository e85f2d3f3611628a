/*
 * Reads and writes Client rows, their addresses and their SPOC contacts, using three query styles:
 * HQL through the Hibernate Session, JPA Criteria, and native SQL. Paged list methods come in
 * pairs with count methods that build the same filters, so a caller can fetch one page and also
 * know the total. get and getCount both take their filters from getPredicates. The SPOC pair
 * repeats its predicate code inline instead. Page numbering differs: get takes a zero-based
 * PageRequest, while getClientSpocDetails treats the request page as one-based.
 */
package com.dortavik.cms.dao.impl;

import com.dortavik.cms.dao.IClientDao;
import com.dortavik.cms.dtos.ClientNameMappingDTO;
import com.dortavik.cms.dtos.ClientSpocDetailsRequestDTO;
import com.dortavik.cms.dtos.ClientSpocLiteDTO;
import com.dortavik.cms.entity.mysql.Client;
import com.dortavik.cms.entity.mysql.ClientAddress;
import com.dortavik.cms.entity.mysql.ClientSpoc;
import com.dortavik.cms.entity.mysql.ClientSpoc_;
import com.dortavik.cms.entity.mysql.Client_;
import com.dortavik.finance.entity.mysql.State;
import com.dortavik.finance.entity.mysql.State_;
import com.dortavik.finance.utils.CollectionUtils;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Join;
import javax.persistence.criteria.JoinType;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.hibernate.Session;
import org.hibernate.query.Query;
import org.hibernate.transform.Transformers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class ClientDaoImpl implements IClientDao {

  private static final Logger log = LoggerFactory.getLogger(ClientDaoImpl.class);

  @PersistenceContext
  private EntityManager entityManager;

  @Override
  public Client getById(Long clientId) {
    Session session = (Session) entityManager.getDelegate();
    Query q = session.createQuery("from Client c where c.id = :clientId and c.isActive = 1");
    q.setParameter("clientId", clientId);
    // Returns null when no active client has this id; Hibernate's uniqueResult throws
    // NonUniqueResultException if more than one row matches.
    return (Client) q.uniqueResult();
  }

  @Override
  public Client getByCode(String clientCode) {
    Session session = (Session) entityManager.getDelegate();
    // This is an exact comparison, so % or _ inside clientCode match only themselves.
    Query q =
        session.createQuery("from Client c where c.code = :clientCode and c.isActive = 1");
    q.setParameter("clientCode", clientCode);
    // As in getById, an inactive client counts as absent and null comes back.
    return (Client) q.uniqueResult();
  }

  @Override
  public Client save(Client client) {
    // persist makes the given instance managed, and the same object is returned rather than a
    // copy.
    entityManager.persist(client);
    return client;
  }

  @Override
  public void delete(Client client) {
    // JPA remove needs a managed entity; a detached Client makes it throw
    // IllegalArgumentException.
    entityManager.remove(client);
  }

  @Override
  public ClientAddress save(ClientAddress clientAddress) {
    entityManager.persist(clientAddress);
    return clientAddress;
  }

  @Override
  public List<Client> getClients(final String code) {
    Session session = (Session) entityManager.getDelegate();
    // Unlike getByCode there is no isActive filter, so inactive clients with this code are
    // returned too, and several matches come back as a list instead of failing.
    Query searchQuery = session
        .createQuery("from Client where code = :clientCode");
    searchQuery.setParameter("clientCode", code);
    return searchQuery.getResultList();
  }

  @Override
  public List<Client> search(final String pattern) {
    Session session = (Session) entityManager.getDelegate();
    Query searchQuery = session
        .createQuery("from Client where (name like :pattern or code like :pattern) and isActive = true");
    // The input is wrapped in wildcards: "ab" becomes "%ab%" and matches any active client whose
    // name or code contains ab; % or _ typed by the caller still act as wildcards.
    searchQuery.setParameter("pattern", "%" + pattern + "%");
    return searchQuery.getResultList();
  }

  @Override
  public List<Client> get(String code, String parentCode, List<String> statuses,
      List<String> clientCodes, PageRequest pageRequest) {

    CriteriaBuilder cb = entityManager.getCriteriaBuilder();
    CriteriaQuery<Client> cq = cb.createQuery(Client.class);
    Root<Client> clientRoot = cq.from(Client.class);
    // A LEFT join keeps clients that have no state; only the statuses filter in getPredicates
    // reads this join.
    Join<Client, State> stateRoot = clientRoot.join(Client_.state, JoinType.LEFT);

    List<Predicate> predicates =
        getPredicates(code, parentCode, statuses, clientCodes, cb, clientRoot, stateRoot);

    // Sorting by updatedTimestamp descending puts the most recently updated clients on page 0.
    cq.select(clientRoot).where(predicates.toArray(new Predicate[]{}))
        .orderBy(cb.desc(clientRoot.get(Client_.updatedTimestamp)));

    TypedQuery<Client> typedQuery = entityManager.createQuery(cq);
    // PageRequest pages are zero-based: page 2 with size 10 skips 20 rows and returns rows 20 to
    // 29.
    typedQuery.setFirstResult(pageRequest.getPageNumber() * pageRequest.getPageSize());
    typedQuery.setMaxResults(pageRequest.getPageSize());
    return typedQuery.getResultList();
  }

  @Override
  public List<ClientNameMappingDTO> findValidClientCodes(final List<String> clientCodes) {

    // The join condition picks only the state row of type CLIENT with code ACTIVE, and c.state_id
    // = s.id in the where clause then drops every client not in that state, so the result lists
    // codes that exist, are active and are in ACTIVE state.
    String sql =
        "select c.code as code, c.name as name from client c left join state s "
            + "on s.type = 'CLIENT' and s.code = 'ACTIVE' "
            + "where c.code in (:clientCodes) and c.is_active = 1 and c.state_id = s.id";
    final Session session = (Session) entityManager.getDelegate();
    final Query q = session.createNativeQuery(sql);
    q.setParameter("clientCodes", clientCodes);
    // aliasToBean sets DTO properties by column alias, so the aliases code and name must match
    // ClientNameMappingDTO's property names.
    q.setResultTransformer(Transformers.aliasToBean(ClientNameMappingDTO.class));
    return q.getResultList();
  }

  @Override
  public Long getCount(String code, String parentCode, List<String> statuses,
      List<String> clientCodes) {
    CriteriaBuilder cb = entityManager.getCriteriaBuilder();
    CriteriaQuery<Long> cq = cb.createQuery(Long.class);
    Root<Client> clientRoot = cq.from(Client.class);
    Join<Client, State> stateRoot = clientRoot.join(Client_.state, JoinType.LEFT);

    List<Predicate> predicates =
        getPredicates(code, parentCode, statuses, clientCodes, cb, clientRoot, stateRoot);

    // Same predicates as get but with no ordering or paging, so this is the total across all pages
    // of get for the same arguments.
    cq.select(cb.count(clientRoot)).where(predicates.toArray(new Predicate[]{}));

    return entityManager.createQuery(cq).getSingleResult();
  }

  @Override
  public List<ClientSpocLiteDTO> getClientSpocDetails(ClientSpocDetailsRequestDTO requestDTO) {
    CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();

    final CriteriaQuery<ClientSpocLiteDTO> pageResultQuery =
        criteriaBuilder.createQuery(ClientSpocLiteDTO.class);

    final Root<ClientSpoc> clientSpoc = pageResultQuery.from(ClientSpoc.class);
    // An inner join, so SPOC rows without a client never appear.
    Join<ClientSpoc, Client> spocClientJoin = clientSpoc.join(ClientSpoc_.client);

    List<Predicate> predicates = new ArrayList<>();

    // The SPOC type filter is optional, but the client code filter on the next line is always
    // applied.
    if (!CollectionUtils.isEmpty(requestDTO.getSpocTypeList())) {
      predicates.add(clientSpoc.get(ClientSpoc_.type).in(requestDTO.getSpocTypeList()));
    }
    predicates.add(spocClientJoin.get(Client_.code).in(requestDTO.getClientCodes()));
    // With a DTO result type, multiselect builds each row through a ClientSpocLiteDTO constructor
    // that takes the code and then the email, in that order.
    pageResultQuery.multiselect(spocClientJoin.get(Client_.code), clientSpoc.get(ClientSpoc_.email))
        .where(predicates.toArray(new Predicate[]{}));
    // Grouping on email and client code collapses several SPOC rows sharing an email for one
    // client into one result row.
    pageResultQuery
        .groupBy(clientSpoc.get(ClientSpoc_.email), spocClientJoin.get(Client_.code));

    // A second query is built from the same criteria only to read its HQL string for the log; that
    // query is never executed.
    log.debug("query {}.",
        entityManager.createQuery(pageResultQuery).unwrap(org.hibernate.Query.class)
            .getQueryString());

    TypedQuery<ClientSpocLiteDTO> typedQuery = entityManager.createQuery(pageResultQuery);
    // The request page is one-based: page 3 with size 20 skips 40 rows.
    typedQuery.setFirstResult((requestDTO.getPage().intValue() - 1) * requestDTO.getSize());
    typedQuery.setMaxResults(requestDTO.getSize());
    return typedQuery.getResultList();
  }

  @Override
  public Integer getCountForRequest(ClientSpocDetailsRequestDTO requestDTO) {

    CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
    CriteriaQuery<Long> countQuery = criteriaBuilder.createQuery(Long.class);
    Root<ClientSpoc> clientSpoc = countQuery.from(ClientSpoc.class);
    Join<ClientSpoc, Client> spocClientJoin = clientSpoc.join(ClientSpoc_.client);

    List<Predicate> predicates = new ArrayList<>();
    if (!CollectionUtils.isEmpty(requestDTO.getSpocTypeList())) {
      predicates.add(clientSpoc.get(ClientSpoc_.type).in(requestDTO.getSpocTypeList()));
    }
    predicates.add(spocClientJoin.get(Client_.code).in(requestDTO.getClientCodes()));

    // Each group yields its own count, but only the number of groups is used below, which equals
    // the number of rows getClientSpocDetails would return across all pages.
    countQuery.select(criteriaBuilder.countDistinct(spocClientJoin));
    countQuery.where(predicates.toArray(new Predicate[]{}));
    countQuery.groupBy(clientSpoc.get(ClientSpoc_.email), spocClientJoin.get(Client_.code));

    // one row per (email, client code) group, so the number of rows is the count
    List<Long> countList = entityManager.createQuery(countQuery).getResultList();
    return countList.size();
  }


  @Override
  @Transactional(readOnly = true)
  public Map<Long, String> readClientIdToCode(final List<String> clientCodes) {
    String sql = "select id, code from client where code in (:clientCodes) ";
    final Session session = (Session) entityManager.getDelegate();
    final Query q = session.createNativeQuery(sql);
    q.setParameter("clientCodes", clientCodes);
    List<Object[]> result = q.getResultList();
    // The cast expects the id column to arrive as BigInteger; codes with no row are simply absent
    // from the map, and Collectors.toMap throws IllegalStateException if two rows share an id.
    return result.stream()
        .collect(Collectors.toMap(r -> ((BigInteger) r[0]).longValue(), r -> (String) r[1]));
  }

  @Override
  @Transactional(readOnly = true)
  public Map<Long, Long> readSpocIdToClientId(final Set<Long> spocIds) {
    String sql = "select id, client_id from client_spoc where id in (:spocIds) ";
    final Session session = (Session) entityManager.getDelegate();
    final Query q = session.createNativeQuery(sql);
    q.setParameter("spocIds", spocIds);
    List<Object[]> result = q.getResultList();
    // Both columns are cast from BigInteger; SPOC ids not found are missing from the map rather
    // than mapped to null.
    return result.stream()
        .collect(Collectors
            .toMap(r -> (((BigInteger) r[0]).longValue()), r -> (((BigInteger) r[1]).longValue())));
  }

  @Override
  @Transactional
  public List<Client> getClientSiblings(List<String> clientCodes) {
    Session session = (Session) entityManager.getDelegate();
    // c2 ranges over every active client that shares a parentCode with an active input client,
    // including the input clients themselves; distinct removes repeats when two inputs share a
    // parent, and a null parentCode matches nothing because null = null is not true in SQL.
    final Query<Client> clientQuery = session.createQuery(
        "select distinct c2 from Client c1, Client c2 where c1.parentCode=c2.parentCode "
            + " and c1.code in :clientCodes and c1.isActive = 1 and c2.isActive = 1");
    clientQuery.setParameter("clientCodes", clientCodes);
    return clientQuery.getResultList();
  }

  private List<Predicate> getPredicates(String code, String parentCode, List<String> statuses,
      List<String> clientCodes, CriteriaBuilder cb, Root<Client> clientRoot,
      Join<Client, State> stateRoot) {

    // Each filter is added only when supplied, and where() ANDs them all; with no filters every
    // client is returned, active or not.
    List<Predicate> predicates = new ArrayList<>();

    if (code != null) {
      predicates.add(cb.equal(clientRoot.get(Client_.code), code));
    }

    if (parentCode != null) {
      predicates.add(cb.equal(clientRoot.get(Client_.parentCode), parentCode));
    }

    // If both code and clientCodes are given, both apply, so the code must also be in the list.
    if (!CollectionUtils.isEmpty(clientCodes)) {
      predicates.add(clientRoot.get(Client_.code).in(clientCodes));
    }

    if (!CollectionUtils.isEmpty(statuses)) {
      predicates.add(stateRoot.get(State_.code).in(statuses));
    }
    return predicates;
  }

}
