/*
 * Stores audit events in a database through JPA, with subclasses supplying the database factory
 * and the occupancy report. open obtains the GenericDB, creates one EntityManager and wraps it in
 * an AuditEventPersistenceService. Every operation then checks isOpen and either uses that shared
 * service or, when emPerRequest is set, builds a fresh EntityManager and service for that single
 * call and closes it in a finally block. Iteration and bulk removal go through AuditEventIterator,
 * which pages back through this same object.
 */
package com.dorlatro.api.audit.repository;

import com.dorlatro.audit.AuditEvent;
import com.dorlatro.audit.AuditEventOrder;
import com.dorlatro.audit.AuditEventPersistenceService;
import com.dorlatro.audit.search.AuditEventCriteria;
import com.dorlatro.db.DBOccupancy;
import com.dorlatro.db.GenericDB;
import com.dorlatro.search.Page;

import java.util.Iterator;

import javax.persistence.EntityManager;

public abstract class GenericAuditRepositoryService implements AuditRepositoryService {
    protected GenericDB                   db = null;
    /**
     * When true, each get, add, remove and count call uses its own EntityManager instead of the
     * shared one.
     */
    protected boolean                     emPerRequest;
    /**
     * Shared EntityManager and its persistence service, both set by open and null while closed.
     */
    protected EntityManager               em;
    protected AuditEventPersistenceService ps;

    
    protected abstract AuditRepositoryDbFactory dbFactory();
    protected abstract DBOccupancy dbOccupancy();

    
    /**
     * Defaults to the shared EntityManager mode.
     */
    public GenericAuditRepositoryService() {
        this(false);
    }

    
    public GenericAuditRepositoryService(boolean emPerRequest) {
        this.emPerRequest = emPerRequest;
        em = null;
        ps = null;
    }
    
    
    @Override
    public void open() throws AuditRepositoryException {
        // Calling open on a repository that is already open does nothing.
        if(isOpen()) return;
        
        AuditRepositoryDbFactory dbFactory = dbFactory();
        if(dbFactory == null) throw new AuditRepositoryException("Cannot create a audit DB factory");
        
        db = dbFactory.getDb();
        // If the database is missing or closed, db is left set but isOpen still reports false.
        if(db == null || !db.isOpen()) throw new AuditRepositoryException("Cannot access the audit DB");
        
        em = db.createEntityManager(true);
        if(em == null || !em.isOpen()) {
            // Releases the database obtained above so the repository returns to the closed state.
            close();
            throw new AuditRepositoryException("Cannot access the audit DB");
        }
        
        ps = new AuditEventPersistenceService(em);
    }

    
    @Override
    public void close() {
        // The null checks let close run on a repository that is already closed or only partly
        // opened.
        if(em != null) em.close();
        if(db != null) db.close();
        
        em = null;
        ps = null;
        db = null;
    }
    

    @Override
    public boolean isOpen() {
        // Openness follows the database alone, not the EntityManager.
        return db != null && db.isOpen();
    }
    
    
    @Override
    public DBOccupancy getDbOccupancy() throws AuditRepositoryException {
        if(!isOpen()) throw new IllegalStateException();
        return dbOccupancy();
    }
    
    
    @Override
    public Iterable<AuditEvent> iterable(AuditEventCriteria... filters) {
        return iterable(AuditEventOrder.LIFO, filters);
    }
    
    
    @Override
    public Iterable<AuditEvent> iterable(AuditEventOrder order, AuditEventCriteria... filters) {
        // Only the open check happens here, because pages are read later while iterating, and each
        // read throws IllegalStateException if the repository has been closed by then.
        if(!isOpen()) throw new IllegalStateException();
        
        Iterable<AuditEvent> i = new Iterable<AuditEvent>() {
            @Override
            public Iterator<AuditEvent> iterator() {
                return new AuditEventIterator(GenericAuditRepositoryService.this, order, filters);
            }
        };
        return i;
    }
    
    
    @Override
    public Page<AuditEvent> get(long pageNo, int pageSize, AuditEventCriteria... filters) throws AuditRepositoryException {
        return get(pageNo, pageSize, AuditEventOrder.LIFO, filters);
    }
    
    
    @Override
    public Page<AuditEvent> get(long pageNo, int pageSize, AuditEventOrder order, AuditEventCriteria... filters) throws AuditRepositoryException {
        if(!isOpen()) throw new IllegalStateException();

        // Defaults to the shared service and is replaced below in per-request mode.
        AuditEventPersistenceService rps = ps;
        EntityManager rem = null;
        
        if(emPerRequest) {
            rem = db.createEntityManager(true);
            if(rem == null) throw new AuditRepositoryException("Cannot access audit DB");
            rps = new AuditEventPersistenceService(rem);
        }
        
        try {
            // Orders other than LIFO and FIFO fall back to the persistence service's plain get.
            switch(order) {
                case LIFO:  return rps.getLifo(pageNo, pageSize, filters);
                case FIFO:  return rps.getFifo(pageNo, pageSize, filters);
                default:    return rps.get(pageNo, pageSize, filters);
            }
        } catch (Throwable t) {
            throw new AuditRepositoryException("Cannot fetch audit events from DB", t);
        } finally {
            // Closes only the per-request EntityManager; the shared one stays open until close.
            if(emPerRequest) rem.close();
        }
    }
    

    @Override
    public void add(AuditEvent auditEvent) throws AuditRepositoryException {
        if(!isOpen()) throw new IllegalStateException();
        
        AuditEventPersistenceService rps = ps;
        EntityManager                rem = null;

        if(emPerRequest) {
            rem = db.createEntityManager(true);
            if(rem == null) throw new AuditRepositoryException("Cannot access audit DB");
            rps = new AuditEventPersistenceService(rem);
        }

        try {
            rps.create(auditEvent);
        } catch (Throwable t) {
            throw new AuditRepositoryException("Cannot add audit events to DB", t);
        } finally {
            if(emPerRequest) rem.close();
        }
    }

    
    @Override
    public void add(Iterable<AuditEvent> auditEventIterable) throws AuditRepositoryException {
        if(!isOpen()) throw new IllegalStateException();
        
        AuditEventPersistenceService rps = ps;
        EntityManager                rem = null;
        
        if(emPerRequest) {
            rem = db.createEntityManager(true);
            if(rem == null) throw new AuditRepositoryException("Cannot access audit DB");
            rps = new AuditEventPersistenceService(rem);
        }
        
        // Events are created one at a time, so when one fails, those before it have already been
        // passed to create.
        try {
            Iterator<AuditEvent> mi = auditEventIterable.iterator();
            while(mi.hasNext()) {
                AuditEvent ae = mi.next();
                rps.create(ae);
            }
        } catch (Throwable t) {
            throw new AuditRepositoryException("Cannot add audit events to DB", t);
        } finally {
            if(emPerRequest) rem.close();
        }
    }
    

    @Override
    public void add(AuditRepositoryService sourceRepositoryService, AuditEventCriteria... sourceEventFilters) throws AuditRepositoryException {
        if(!isOpen()) throw new IllegalStateException();
        
        // The source is read through its own iterable, so its events arrive in pages of 100 in
        // LIFO order.
        Iterable<AuditEvent> mi = sourceRepositoryService.iterable(sourceEventFilters);
        add(mi);
    }


    @Override
    public void remove(AuditEvent auditEvent) throws AuditRepositoryException {
        if(!isOpen()) throw new IllegalStateException();
        
        AuditEventPersistenceService rps = ps;
        EntityManager                rem = null;

        if(emPerRequest) {
            rem = db.createEntityManager(true);
            if(rem == null) throw new AuditRepositoryException("Cannot access audit DB");
            rps = new AuditEventPersistenceService(rem);
        }

        try {
            rps.remove(auditEvent);
        } catch (Throwable t) {
            throw new AuditRepositoryException("Cannot remove audit events from DB", t);
        } finally {
            if(emPerRequest) rem.close();
        }
    }


    @Override
    public void remove(AuditEventCriteria... filters) throws AuditRepositoryException {
        if(!isOpen()) throw new IllegalStateException();
        
        try {
            // Each mi.remove deletes through remove(AuditEvent); the iterator then sees fewer
            // pages and re-reads the same page number, so the loop covers the whole matching set
            // without skipping events.
            Iterator<AuditEvent> mi = iterable(filters).iterator();
            while(mi.hasNext()) {
                mi.next();
                mi.remove();
            }
        } catch (Throwable t) {
            throw new AuditRepositoryException("Cannot remove audit events from DB", t);
        }
    }


    @Override
    public long count(AuditEventCriteria... filters) throws AuditRepositoryException {
        if(!isOpen()) throw new IllegalStateException();
        
        AuditEventPersistenceService rps = ps;
        EntityManager                rem = null;

        if(emPerRequest) {
            rem = db.createEntityManager(true);
            if(rem == null) throw new AuditRepositoryException("Cannot access audit DB");
            rps = new AuditEventPersistenceService(rem);
        }

        try {
            // A one-item first page is enough, because its item total reports how many events
            // match.
            return rps.get(1, 1, filters).getItemsAvailable();
        } catch (Throwable t) {
            throw new AuditRepositoryException("Cannot count audit events in DB", t);
        } finally {
            if(emPerRequest) rem.close();
        }
    }
}
