/*
 * Saves, reads and archives ParentClient rows through HQL on the Hibernate Session. getByCode,
 * getAll and search return only rows that are active and not archived, while getByCodes applies
 * neither filter. Deleting does not remove the row: it sets the row's archived flag, which hides
 * it from the filtered reads.
 */
package com.dortavik.cms.dao.impl;

import com.dortavik.cms.dao.IParentClientDao;
import com.dortavik.cms.entity.mysql.ParentClient;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.hibernate.Session;
import org.hibernate.query.Query;
import org.springframework.stereotype.Repository;

@Repository
public class ParentClientDaoImpl implements IParentClientDao {

  @PersistenceContext
  private EntityManager entityManager;

  @Override
  public ParentClient save(ParentClient parentClient) {
    // persist makes the given instance managed, and the method returns that same object.
    entityManager.persist(parentClient);
    return parentClient;
  }

  @Override
  public ParentClient getByCode(String parentClientCode) {
    Session session = (Session) entityManager.getDelegate();
    Query q = session
        .createQuery("from ParentClient pc where pc.code = :code and pc.isActive = 1 and "
            + "pc.isArchived = 0");
    q.setParameter("code", parentClientCode);
    // Returns null when no active, unarchived parent client has the code; uniqueResult throws
    // NonUniqueResultException if several do.
    return (ParentClient) q.uniqueResult();
  }

  @Override
  public List<ParentClient> getAll() {
    Session session = (Session) entityManager.getDelegate();
    Query q = session
        .createQuery("from ParentClient pc where pc.isActive = 1 and pc.isArchived = 0");
    return q.list();
  }

  @Override
  public List<ParentClient> getByCodes(List<String> codes) {
    Session session = (Session) entityManager.getDelegate();
    // With no active or archived filter, archived parent clients come back too.
    Query q = session.createQuery("from ParentClient pc where code in (:codes) ");
    q.setParameter("codes", codes);
    return q.list();
  }


  @Override
  public List<ParentClient> search(String pattern) {
    Session session = (Session) entityManager.getDelegate();
    Query q = session
        .createQuery("from ParentClient pc where (pc.name like :pattern or pc.code like :pattern) and "
            + "pc.isActive = 1 and pc.isArchived = 0");
    // "ab" becomes "%ab%"; % or _ inside the pattern still act as wildcards.
    q.setParameter("pattern", "%" + pattern + "%");
    return q.list();
  }

  @Override
  public void delete(String parentClientCode) {
    Session session = (Session) entityManager.getDelegate();
    // The bulk update archives every row with this code directly in the database, so ParentClient
    // instances already loaded keep their old flag. executeUpdate needs an active transaction.
    session.createQuery("update ParentClient pc set pc.isArchived = 1 "
        + "where pc.code = :parentClientCode")
        .setParameter("parentClientCode", parentClientCode)
        .executeUpdate();
  }

}
