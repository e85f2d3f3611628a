/*
 * Looks up State rows through JPA and Hibernate queries. The two single-argument lookups match on
 * description or code and take the first result. The two type-aware lookups also restrict to rows
 * with isActive = 1 and the given entity type.
 */
package com.dortavik.cms.dao.impl;

import com.dortavik.cms.dao.IStateDao;
import com.dortavik.finance.constants.EntityType;
import com.dortavik.finance.entity.mysql.State;

import java.util.List;

import javax.persistence.EntityManager;

import org.hibernate.Session;
import org.hibernate.query.Query;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class StateDaoImpl implements IStateDao {

	@Autowired
	private EntityManager entityManager;
	
	@Override
	public State getByDescription(String desc) {
		// Duplicate descriptions do not raise an error: the first row in result order wins, and no
		// match gives null.
		List<State> list = entityManager.createQuery("select s from State s where s.description = :description")
				.setParameter("description", desc)
				.getResultList();
		return list.size() > 0 ? list.get(0) : null;
	}

	@Override
	public State getByCode(String code) {
		// Like getByDescription, but keyed on code, and it ignores isActive and type, so inactive
		// rows can be returned.
		List<State> list = entityManager.createQuery("select s from State s where s.code = :code")
				.setParameter("code", code)
				.getResultList();
		return list.size() > 0 ? list.get(0) : null;
	}

	@Override
	public State getByCodeAndType(String code, EntityType entityType) {

		Session session = (Session) entityManager.getDelegate();

		// uniqueResult returns null when nothing matches and throws if the code has more than one
		// active row of this type.
		Query q = session.createQuery("from State where code = :code and isActive = 1 and type = :entityType");
		q.setParameter("code", code);
		q.setParameter("entityType", entityType);
		return (State) q.uniqueResult();
	}

	@Override
	public List<State> get(List<String> codes, EntityType entityType) {
		Session session = (Session) entityManager.getDelegate();

		// The codes list is bound to the IN clause, and rows for unknown or inactive codes are
		// left out, so the result can be shorter than the input.
		Query q = session.createQuery("from State where code in :codes and isActive = 1 and type = :entityType");
		q.setParameter("codes", codes);
		q.setParameter("entityType", entityType);
		return q.list();
	}

}
