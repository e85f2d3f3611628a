/*
 * Looks up one active EnvironmentProperty by name, running an HQL query through the Hibernate
 * Session behind the injected JPA EntityManager.
 */
package com.dortavik.cms.dao.impl;

import com.dortavik.cms.dao.IEnvironmentPropertyDao;
import com.dortavik.cms.entity.mysql.EnvironmentProperty;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.hibernate.Session;
import org.hibernate.query.Query;
import org.springframework.stereotype.Repository;

@Repository
public class EnvironmentPropertyDaoImpl implements IEnvironmentPropertyDao {

  @PersistenceContext
  private EntityManager entityManager;

  @Override
  public EnvironmentProperty getByName(String name) {
    Session session = (Session) entityManager.getDelegate();
    Query q =
        session.createQuery("from EnvironmentProperty ep where ep.name = :name and ep.isActive = 1");
    q.setParameter("name", name);
    // uniqueResult returns null when no active row matches and throws when more than one does.
    return (EnvironmentProperty) q.uniqueResult();
  }
}
