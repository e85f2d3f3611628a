/*
 * Hands out and adjusts per-entity counters kept as Sequence rows, keyed by entity type plus
 * entity key. Each method reads the matching row under a pessimistic write lock, changes its count
 * in memory, then merges it back through the Hibernate session taken from the JPA entity manager.
 * The row stays locked until the surrounding transaction ends, so concurrent callers on an
 * existing row are served one at a time. A missing row is built in memory and created by the
 * merge.
 */
package com.dortavik.cms.dao.impl;

import com.dortavik.cms.dao.SequenceDao;
import com.dortavik.cms.entity.mysql.Sequence;
import com.dortavik.cms.enums.CMSEntityType;

import javax.persistence.EntityManager;
import javax.persistence.LockModeType;
import javax.persistence.PersistenceContext;

import org.hibernate.Session;
import org.hibernate.query.Query;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

@Repository
public class SequenceDaoImpl implements SequenceDao {

	private static final Logger log = LoggerFactory.getLogger(SequenceDaoImpl.class);

	@PersistenceContext
	private EntityManager entityManager;

	@Override
	public int getAndUpdateNextSequence(CMSEntityType entityType, String entityKey) {
		int sequenceCount = 0;
		Session session = (Session) entityManager.getDelegate();
		// Find the sequence record for given entity type and key.
		Query query = session
				.createQuery("from Sequence s where s.entityType = :entityType and s.entityKey = :entityKey");
		query.setParameter("entityType", entityType);
		query.setParameter("entityKey", entityKey);
		// Obtains a pessimistic lock on the retrieved record and
		// sets sequence count to new value.
		query.setLockMode(LockModeType.PESSIMISTIC_WRITE);
		// uniqueResult gives null when no row matches and throws if more than one does.
		Sequence se = (Sequence) query.uniqueResult();
		if (se == null) {
			se = Sequence.builder().count(1).entityType(entityType).entityKey(entityKey).build();
		}
		sequenceCount = se.getCount();
		// The value after the increment is the next one to hand out, so the returned value is
		// reserved for this caller.
		se.setCount(se.getCount() + 1);
		session.merge(se);
		return sequenceCount;
	}

	@Override
	public void save(Sequence sequence) {
		entityManager.persist(sequence);
	}

	/**
	 * Sets the count for the entity type and key, creating the record if missing.
	 */
	@Override
	public void updateSequence(CMSEntityType entityType, String entityKey, int value) {
		// The lock makes this overwrite wait for any other holder of the same row before it
		// replaces the count.
		Sequence se = readLocked(entityType, entityKey);
		if (se == null) {
			se = Sequence.builder().entityType(entityType).entityKey(entityKey).build();
		}
		se.setCount(value);
		((Session) entityManager.getDelegate()).merge(se);
	}

	/**
	 * Like getAndUpdateNextSequence, but reserves value numbers: returns the current count and
	 * stores count plus value.
	 */
	@Override
	public int getAndAddToSequence(CMSEntityType entityType, String entityKey, int value) {
		// For an existing count of 10 and value 5, this returns 10 and stores 15, so the caller
		// owns 10 through 14.
		Sequence se = readLocked(entityType, entityKey);
		if (se == null) {
			// A new row starts at 1, so the first reservation returns 1 and stores 1 plus value.
			se = Sequence.builder().count(1).entityType(entityType).entityKey(entityKey).build();
		}
		int sequenceCount = se.getCount();
		se.setCount(sequenceCount + value);
		((Session) entityManager.getDelegate()).merge(se);
		return sequenceCount;
	}

	/**
	 * Shared by updateSequence and getAndAddToSequence; it runs the same locked query that
	 * getAndUpdateNextSequence builds inline.
	 */
	private Sequence readLocked(CMSEntityType entityType, String entityKey) {
		Query query = ((Session) entityManager.getDelegate())
				.createQuery("from Sequence s where s.entityType = :entityType and s.entityKey = :entityKey");
		query.setParameter("entityType", entityType);
		query.setParameter("entityKey", entityKey);
		query.setLockMode(LockModeType.PESSIMISTIC_WRITE);
		return (Sequence) query.uniqueResult();
	}

}
