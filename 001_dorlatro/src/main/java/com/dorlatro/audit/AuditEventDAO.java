/*
 * Queries AuditEvent rows through the JPA Criteria API and the AuditEvent_ metamodel, building on
 * the em, persistentClass and result helpers inherited from GenericDAO. Each method builds a new
 * CriteriaQuery. Filtered methods turn their AuditEventCriteria into one predicate via
 * predicateBuilder, where null means no filter. Ordering is by eventDateTime, ascending for Fifo
 * (oldest first) and descending for Lifo (newest first). When the predicate added joins to the
 * root, results are made distinct so each event appears or counts once.
 */
package com.dorlatro.audit;

import com.dorlatro.audit.search.AuditEventCriteria;
import com.dorlatro.db.GenericDAO;

import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Order;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

public class AuditEventDAO extends GenericDAO<AuditEvent> {

	/**
	 * One builder for this DAO, used by every filtered query.
	 */
	protected AuditEventPersistancePredicateBuilder predicateBuilder = new AuditEventPersistancePredicateBuilder();

	public AuditEventDAO( EntityManager em) {
		super( em );
	}

	/**
	 * Whole table, oldest event first, with no paging arguments.
	 */
	public List<AuditEvent> findFifo() throws PersistenceException {
		CriteriaBuilder cb = em.getCriteriaBuilder();
		CriteriaQuery<AuditEvent> cq = cb.createQuery( persistentClass );
		Root<AuditEvent> r = cq.from(persistentClass);
		Expression<Date> e = r.get( AuditEvent_.eventDateTime );
		cq.select( r ).orderBy( new Order[] { cb.asc( e ) } );
		return getResultList( cq );
	}

	/**
	 * Whole table, newest event first.
	 */
	public List<AuditEvent> findLifo() throws PersistenceException {
		CriteriaBuilder cb = em.getCriteriaBuilder();
		CriteriaQuery<AuditEvent> cq = cb.createQuery( persistentClass );
		Root<AuditEvent> r = cq.from(persistentClass);
		Expression<Date> e = r.get( AuditEvent_.eventDateTime );
		cq.select( r ).orderBy( new Order[] { cb.desc( e ) } );
		return getResultList( cq );
	}

	/**
	 * Same oldest-first ordering, with startRow and pageSize handed to getResultList.
	 */
	public List<AuditEvent> findFifo( long startRow, int pageSize ) throws PersistenceException {
		CriteriaBuilder cb = em.getCriteriaBuilder();
		CriteriaQuery<AuditEvent> cq = cb.createQuery( persistentClass );
		Root<AuditEvent> r = cq.from(persistentClass);
		Expression<Date> e = r.get( AuditEvent_.eventDateTime );
		cq.select( r ).orderBy( new Order[] { cb.asc( e ) } );
		return getResultList( cq, startRow, pageSize );
	}

	/**
	 * Newest-first counterpart of the paged findFifo.
	 */
	public List<AuditEvent> findLifo( long startRow, int pageSize ) throws PersistenceException {
		CriteriaBuilder cb = em.getCriteriaBuilder();
		CriteriaQuery<AuditEvent> cq = cb.createQuery( persistentClass );
		Root<AuditEvent> r = cq.from(persistentClass);
		Expression<Date> e = r.get( AuditEvent_.eventDateTime );
		cq.select( r ).orderBy( new Order[] { cb.desc( e ) } );
		return getResultList( cq, startRow, pageSize );
	}

	/**
	 * A null predicate means no filter, so every row is counted.
	 */
	public long getCount( AuditEventCriteria...filters ) throws PersistenceException {
		CriteriaBuilder cb = em.getCriteriaBuilder();
		CriteriaQuery<Long> cq = cb.createQuery( Long.class );
		Root<AuditEvent> r = cq.from(persistentClass);
		Predicate p = predicateBuilder.getPredicate( cb, r, filters );
		if ( p == null ) {
			cq.select( cb.count( r ) );
		}
		else {
			// Joins are checked only after getPredicate, since the builder is the only code here
			// that can add them to r. A join can repeat an event once per joined row, so
			// countDistinct keeps one event with 3 matching joined rows at a count of 1, not 3.
			if ( r.getJoins().size() > 0 ) {
				cq.select( cb.countDistinct( r ) ).where( p );
			}
			else {
				cq.select( cb.count( r ) ).where( p );
			}
		}
		return getLongResult( cq );
	}

	/**
	 * No orderBy is set, so the row order, and so which rows fall on each page, is left to the
	 * database.
	 */
	public List<AuditEvent> find( long startRow, int pageSize, AuditEventCriteria...filters ) throws PersistenceException {
		CriteriaBuilder cb = em.getCriteriaBuilder();
		CriteriaQuery<AuditEvent> cq = cb.createQuery( persistentClass );
		Root<AuditEvent> r = cq.from(persistentClass);
		Predicate p = predicateBuilder.getPredicate( cb, r, filters );
		if ( p == null ) {
			cq.select( r );
		}
		else {
			// DISTINCT is added only when the predicate introduced joins, which keeps plain
			// filtered queries simple.
			cq.select( r ).where( p ).distinct( r.getJoins().size() > 0 );
		}
		return getResultList( cq, startRow, pageSize );
	}

	/**
	 * Filtered and paged, oldest first; the order is applied whether or not a predicate exists.
	 */
	public List<AuditEvent> findFifo( long startRow, int pageSize, AuditEventCriteria...filters ) throws PersistenceException {
		CriteriaBuilder cb = em.getCriteriaBuilder();
		CriteriaQuery<AuditEvent> cq = cb.createQuery( persistentClass );
		Root<AuditEvent> r = cq.from(persistentClass);
		Expression<Date> e = r.get( AuditEvent_.eventDateTime );
		Predicate p = predicateBuilder.getPredicate( cb, r, filters );
		if ( p == null ) {
			cq.select( r ).orderBy( new Order[] { cb.asc( e ) } );
		}
		else {
			cq.select( r ).where( p ).orderBy( new Order[] { cb.asc( e ) } ).distinct( r.getJoins().size() > 0 );
		}
		return getResultList( cq, startRow, pageSize );
	}

	/**
	 * Filtered and paged, newest first.
	 */
	public List<AuditEvent> findLifo( long startRow, int pageSize, AuditEventCriteria...filters ) throws PersistenceException {
		CriteriaBuilder cb = em.getCriteriaBuilder();
		CriteriaQuery<AuditEvent> cq = cb.createQuery( persistentClass );
		Root<AuditEvent> r = cq.from(persistentClass);
		Expression<Date> e = r.get( AuditEvent_.eventDateTime );
		Predicate p = predicateBuilder.getPredicate( cb, r, filters );
		if ( p == null ) {
			cq.select( r ).orderBy( new Order[] { cb.desc( e ) } );
		}
		else {
			cq.select( r ).where( p ).orderBy( new Order[] { cb.desc( e ) } ).distinct( r.getJoins().size() > 0 );
		}
		return getResultList( cq, startRow, pageSize );
	}

	/**
	 * Matches on all seven content fields of ae with equality, ignoring id, version and children.
	 * The timestamp must match to the millisecond. getSingleResult decides what happens on no
	 * match or several.
	 */
	public AuditEvent findByExample(AuditEvent ae) throws PersistenceException {
		CriteriaBuilder cb = em.getCriteriaBuilder();
		CriteriaQuery<AuditEvent> cq = cb.createQuery( persistentClass );
		Root<AuditEvent> r = cq.from(persistentClass);
		Predicate p = cb.and( new Predicate[] {
				cb.equal( r.get( AuditEvent_.eventCategory ), ae.getEventCategory() ),
				cb.equal( r.get( AuditEvent_.eventPriority ), ae.getEventPriority() ),
				cb.equal( r.get( AuditEvent_.eventSource ), ae.getEventSource() ),
				cb.equal( r.get( AuditEvent_.eventActor ), ae.getEventActor() ),
				cb.equal( r.get( AuditEvent_.eventAction ), ae.getEventAction() ),
				cb.equal( r.get( AuditEvent_.actionSubject ), ae.getActionSubject() ),
				cb.equal( r.get( AuditEvent_.eventDateTime ), ae.getEventDateTime() )
		} );
		cq.select( r ).where( p );
		return getSingleResult( cq );
	}

}
