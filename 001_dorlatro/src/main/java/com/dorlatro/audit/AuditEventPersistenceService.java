/*
 * Persists audit events through the generic persistence service by supplying a DAO factory, id
 * lookup and the copy logic for create and update. Both write paths build the record to store,
 * point every action data item back at that event, then truncate long action values. The paged
 * reads wrap DAO count and find calls in supplier objects and pass them to the inherited get
 * method under the shared requestLock. Example lookups turn NoResultException into a null result.
 */
package com.dorlatro.audit;

import com.dorlatro.audit.search.AuditEventCriteria;
import com.dorlatro.db.GenericDAO;
import com.dorlatro.db.GenericPersistenceService;
import com.dorlatro.db.RecordCountSupplier;
import com.dorlatro.db.RecordListSupplier;
import com.dorlatro.search.Page;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceException;

/**
 * Provides services to retrieve, persist or delete an audit event.
 */
public class AuditEventPersistenceService extends GenericPersistenceService<AuditEvent> {

    @Override
    protected GenericDAO<AuditEvent> createDao (EntityManager em) {
        // The paged queries and getByExample later cast the inherited dao field to AuditEventDAO,
        // so this factory must keep returning that type.
        return new AuditEventDAO(em);
    }

    
    @Override
    protected Long getId (AuditEvent event) 
    throws PersistenceException {
        return event.getId();
    }
    
    
    /** Sets the bidirectional relationships between the AuditEvent and AuditActionData */
    protected AuditEvent setRelationships (AuditEvent event) {
        // Each child gets its back-reference to this event, which keeps both sides of the
        // association consistent. The same instance is changed and returned.
        for (AuditActionData actionData : event.getActionDataSet()) {
            actionData.setAuditEvent(event);
        }
        
        return event;
    }
    
    
    /**
     * Current limits:
     * Value:   4096
     */
    protected AuditEvent enforceLimits (AuditEvent event) {
        // We are ONLY truncating the value
        for (AuditActionData actionData : event.getActionDataSet()) {
            String value = actionData.getValue();
            // A value longer than 4096 characters becomes its first 4092 characters plus "...", so
            // 4095 in all; a 5000-character value ends as 4095 characters. Null values and values
            // of 4096 or fewer characters are left as they are.
            if (value != null && value.length() > 4096) {
                value = value.substring(0,4092) + "...";
                actionData.setValue(value); 
            }
        }
        return event;
    }
    
    

    
    @Override
    protected AuditEvent getForCreate (AuditEvent event) throws PersistenceException {
        AuditEvent result = event;
        
        // If the provided event has no version, copy it with the copy constructor.
        if (event.getVersion() == null) {
            // A versionless event goes through the copy constructor, so the caller's object is not
            // the one that gets persisted.
            result = new AuditEvent(event);
        }
        
        // Otherwise, we'll create a new AuditEvent with all the same properties as the provided
        // event.
        else {
            // A versioned event has its properties copied into a fresh instance through copyOf,
            // again leaving the caller's object aside.
            result = new AuditEvent();
            result.copyOf(event);
        }
        
        // Set bidirectional relationships for AuditEvent and AuditActionData
        result = setRelationships(result);
        
        // Enforce field limits
        result = enforceLimits(result);
        return result;
    }

    @Override
    protected AuditEvent getForUpdate (AuditEvent event, AuditEvent existing) throws PersistenceException {
        // Copy values from event to the existing record.
        existing.setEventDateTime(event.getEventDateTime());
        // Only these event fields are copied onto the existing record; its id and version are not
        // touched here.
        existing.setEventCategory(event.getEventCategory());
        existing.setEventPriority(event.getEventPriority());
        
        existing.setEventSource(event.getEventSource());
        existing.setEventActor(event.getEventActor());
        existing.setEventAction(event.getEventAction());
        existing.setActionSubject(event.getActionSubject());

        // Replace the contents of the existing collection rather than reassigning it.
        existing.getActionDataSet().clear();
        // The added items are the objects from the incoming event's set. setRelationships then
        // repoints them to existing.
        existing.getActionDataSet().addAll(event.getActionDataSet());

        // Set bidirectional relationships for AuditEvent and AuditActionData
        existing = setRelationships(existing);
        
        // Limits run after the merge, so action values that arrive in an update are truncated too.
        existing = enforceLimits(existing);
        
        return existing;
    }
    
    
    public AuditEventPersistenceService (EntityManager em) {
        super(em);
    }

    
    public AuditEventPersistenceService (EntityManager em, AuditEventEntityListener entityListener) {
        super(em, entityListener);
    }
    
    
    public Page<AuditEvent> get (
        final long pageNo,
        final int pageSize,
        final AuditEventCriteria... filters)
    throws PersistenceException
    {
        // The suppliers are invoked inside the inherited get call, so both the count and the page
        // read happen while requestLock is held.
        synchronized (this.requestLock) {
            RecordCountSupplier countSupplier = new RecordCountSupplier() {
                @Override
                public long getCount() throws PersistenceException {
                    // The count uses the same filters as the list query, so the page totals
                    // describe the same rows.
                    return ((AuditEventDAO) dao).getCount(filters);
                }
            };
            
            
            RecordListSupplier<AuditEvent> listSupplier = new RecordListSupplier<AuditEvent>() {
                @Override
                public List<AuditEvent> find (long startRow, int pageSize) throws PersistenceException {
                    // get, getFifo and getLifo differ only in the DAO find method this supplier
                    // calls.
                    return ((AuditEventDAO) dao).find(startRow, pageSize, filters);
                }
            };
            
            
            return get(pageNo, pageSize, countSupplier, listSupplier);
        }
    }
    

    public Page<AuditEvent> getFifo (
        final long pageNo,
        final int pageSize,
        final AuditEventCriteria... filters)
    throws PersistenceException
    {
        synchronized (this.requestLock) {
            RecordCountSupplier countSupplier = new RecordCountSupplier() {
                @Override
                public long getCount() throws PersistenceException {
                    return ((AuditEventDAO) dao).getCount(filters);
                }
            };


            RecordListSupplier<AuditEvent> listSupplier = new RecordListSupplier<AuditEvent>() {
                @Override
                public List<AuditEvent> find (long startRow, int pageSize) throws PersistenceException {
                    // Rows come from findFifo. Counting works the same as in get.
                    return ((AuditEventDAO) dao).findFifo(startRow, pageSize, filters);
                }
            };


            return get(pageNo, pageSize, countSupplier, listSupplier);
        }
    }
    

    public Page<AuditEvent> getLifo (
        final long pageNo,
        final int pageSize,
        final AuditEventCriteria... filters)
    throws PersistenceException
    {
        synchronized (this.requestLock) {
            RecordCountSupplier countSupplier = new RecordCountSupplier() {
                @Override
                public long getCount() throws PersistenceException {
                    return ((AuditEventDAO) dao).getCount(filters);
                }
            };


            RecordListSupplier<AuditEvent> listSupplier = new RecordListSupplier<AuditEvent>() {
                @Override
                public List<AuditEvent> find (long startRow, int pageSize) throws PersistenceException {
                    // Rows come from findLifo. Counting works the same as in get.
                    return ((AuditEventDAO) dao).findLifo(startRow, pageSize, filters);
                }
            };


            return get(pageNo, pageSize, countSupplier, listSupplier);
        }
    }
    

    /**
     * Returns an AuditEvent that matches the given AuditEvent, or null if there is none.
     */
    public AuditEvent getByExample (AuditEvent event)
    throws PersistenceException {
        synchronized (this.requestLock) {
            validateEm();
            try {
                // Runs under the same lock as the paged reads.
                return ((AuditEventDAO) dao).findByExample(event);
            } catch (NoResultException nre) {
                // When nothing matches, callers get null rather than the exception.
                return null;
            }
        }
    }
}
