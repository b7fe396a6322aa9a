/*
 * Read-side queries over SessionMetaData built with the JPA Criteria API, using the entity
 * manager, entity class and result helpers inherited from GenericDAO. FIFO methods order by
 * startDateTime ascending (oldest first) and LIFO methods descending, optionally limited to a list
 * of ids or paged by start row and page size. The filtered methods ask predicateBuilder for a
 * predicate on the root. If it added joins there, they switch to distinct counting or selection so
 * each session appears once.
 */
package com.dorlatro.metadata;

import com.dorlatro.db.GenericDAO;
import com.dorlatro.metadata.search.MetaDataCriteria;

import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

public class SessionMetaDataDAO extends GenericDAO<SessionMetaData>
{
	/**
	 * The callers below treat a null return from getPredicate as "no filtering" and then build an
	 * unfiltered query.
	 */
	protected SessionMetaDataPersistencePredicateBuilder predicateBuilder = new SessionMetaDataPersistencePredicateBuilder();

	public SessionMetaDataDAO(EntityManager em)
	{
		super(em);
	}

	public List<SessionMetaData> findFifo() throws PersistenceException
	{
		CriteriaBuilder cb = em.getCriteriaBuilder();
		CriteriaQuery<SessionMetaData> cq = cb.createQuery(persistentClass);
		Root<SessionMetaData> r = cq.from(persistentClass);
		// The attribute comes from the JPA static metamodel, so a renamed property fails at
		// compile time rather than at query time.
		Expression<Date> e = r.get(SessionMetaData_.startDateTime);
		cq.select(r).orderBy(cb.asc(e));
		return getResultList(cq);
	}

	public List<SessionMetaData> findLifo() throws PersistenceException
	{
		CriteriaBuilder cb = em.getCriteriaBuilder();
		CriteriaQuery<SessionMetaData> cq = cb.createQuery(persistentClass);
		Root<SessionMetaData> r = cq.from(persistentClass);
		Expression<Date> e = r.get(SessionMetaData_.startDateTime);
		cq.select(r).orderBy(cb.desc(e));
		return getResultList(cq);
	}

	public List<SessionMetaData> findFifo(List<Long> ids) throws PersistenceException
	{
		CriteriaBuilder cb = em.getCriteriaBuilder();
		CriteriaQuery<SessionMetaData> cq = cb.createQuery(persistentClass);
		Root<SessionMetaData> r = cq.from(persistentClass);
		// Unlike the ordering, this uses the string path "id". Repeating an id in the list still
		// matches its row only once.
		CriteriaBuilder.In<Long> in = cb.in(r.get("id"));
		for (Long l : ids)
		{
			in.value(l);
		}
		Expression<Date> e = r.get(SessionMetaData_.startDateTime);
		cq.select(r).where(in).orderBy(cb.asc(e));
		return getResultList(cq);
	}

	public List<SessionMetaData> findLifo(List<Long> ids) throws PersistenceException
	{
		CriteriaBuilder cb = em.getCriteriaBuilder();
		CriteriaQuery<SessionMetaData> cq = cb.createQuery(persistentClass);
		Root<SessionMetaData> r = cq.from(persistentClass);
		CriteriaBuilder.In<Long> in = cb.in(r.get("id"));
		for (Long l : ids)
		{
			in.value(l);
		}
		Expression<Date> e = r.get(SessionMetaData_.startDateTime);
		cq.select(r).where(in).orderBy(cb.desc(e));
		return getResultList(cq);
	}

	public List<SessionMetaData> findFifo(long startRow, int pageSize) throws PersistenceException
	{
		CriteriaBuilder cb = em.getCriteriaBuilder();
		CriteriaQuery<SessionMetaData> cq = cb.createQuery(persistentClass);
		Root<SessionMetaData> r = cq.from(persistentClass);
		Expression<Date> e = r.get(SessionMetaData_.startDateTime);
		cq.select(r).orderBy(cb.asc(e));
		// Ordering is applied before paging, so startRow counts positions in start-time order.
		// Rows with equal startDateTime have no defined relative order between pages.
		return getResultList(cq, startRow, pageSize);
	}

	public List<SessionMetaData> findLifo(long startRow, int pageSize) throws PersistenceException
	{
		CriteriaBuilder cb = em.getCriteriaBuilder();
		CriteriaQuery<SessionMetaData> cq = cb.createQuery(persistentClass);
		Root<SessionMetaData> r = cq.from(persistentClass);
		Expression<Date> e = r.get(SessionMetaData_.startDateTime);
		cq.select(r).orderBy(cb.desc(e));
		return getResultList(cq, startRow, pageSize);
	}

	public long getCount(MetaDataCriteria ... filters) throws PersistenceException
	{
		CriteriaBuilder cb = em.getCriteriaBuilder();
		CriteriaQuery<Long> cq = cb.createQuery(Long.class);
		Root<SessionMetaData> r = cq.from(persistentClass);
		// Building the predicate can add joins to r, so r.getJoins() is checked only after this
		// call.
		Predicate p = predicateBuilder.getPredicate(cb, r, filters);
		if (p == null)
		{
			cq.select(cb.count(r));
		}
		else if (r.getJoins().size() > 0)
		{
			// A join to child rows yields one row per matching child. A session with two matching
			// participants would count 2 with count but 1 with countDistinct.
			cq.select(cb.countDistinct(r)).where(p);
		}
		else
		{
			cq.select(cb.count(r)).where(p);
		}
		return getLongResult(cq);
	}

	public List<SessionMetaData> find(long startRow, int pageSize, MetaDataCriteria ... filters) throws PersistenceException
	{
		CriteriaBuilder cb = em.getCriteriaBuilder();
		CriteriaQuery<SessionMetaData> cq = cb.createQuery(persistentClass);
		Root<SessionMetaData> r = cq.from(persistentClass);
		Predicate p = predicateBuilder.getPredicate(cb, r, filters);
		if (p == null)
		{
			cq.select(r);
		}
		else
		{
			// No ordering is applied here, so page contents follow whatever order the database
			// returns. Distinct is switched on only when joins were added, for the same
			// duplicate-row reason as in getCount.
			cq.select(r).where(p).distinct(r.getJoins().size() > 0);
		}
		return getResultList(cq, startRow, pageSize);
	}

	public List<SessionMetaData> findFifo(long startRow, int pageSize, MetaDataCriteria ... filters) throws PersistenceException
	{
		CriteriaBuilder cb = em.getCriteriaBuilder();
		CriteriaQuery<SessionMetaData> cq = cb.createQuery(persistentClass);
		Root<SessionMetaData> r = cq.from(persistentClass);
		Expression<Date> e = r.get(SessionMetaData_.startDateTime);
		Predicate p = predicateBuilder.getPredicate(cb, r, filters);
		if (p == null)
		{
			cq.select(r).orderBy(cb.asc(e));
		}
		else
		{
			// The order key is a column of the root itself, so it can be combined with distinct on
			// the joined query.
			cq.select(r).where(p).orderBy(cb.asc(e)).distinct(r.getJoins().size() > 0);
		}
		return getResultList(cq, startRow, pageSize);
	}

	public List<SessionMetaData> findLifo(long startRow, int pageSize, MetaDataCriteria ... filters) throws PersistenceException
	{
		CriteriaBuilder cb = em.getCriteriaBuilder();
		CriteriaQuery<SessionMetaData> cq = cb.createQuery(persistentClass);
		Root<SessionMetaData> r = cq.from(persistentClass);
		Expression<Date> e = r.get(SessionMetaData_.startDateTime);
		Predicate p = predicateBuilder.getPredicate(cb, r, filters);
		if (p == null)
		{
			cq.select(r).orderBy(cb.desc(e));
		}
		else
		{
			cq.select(r).where(p).orderBy(cb.desc(e)).distinct(r.getJoins().size() > 0);
		}
		return getResultList(cq, startRow, pageSize);
	}
}
