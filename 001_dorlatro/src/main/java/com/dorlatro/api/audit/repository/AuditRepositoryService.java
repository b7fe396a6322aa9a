/*
 * Common contract for audit event stores: a lifecycle through open, close and isOpen, paged reads
 * in a chosen order, lazy iteration, and adding, removing and counting events selected by
 * criteria.
 */
package com.dorlatro.api.audit.repository;

import com.dorlatro.audit.AuditEvent;
import com.dorlatro.audit.AuditEventOrder;
import com.dorlatro.audit.search.AuditEventCriteria;
import com.dorlatro.db.DBOccupancy;
import com.dorlatro.search.Page;

public interface AuditRepositoryService {
    public void open() throws AuditRepositoryException;
    public void close();
    public boolean isOpen();
    
    public DBOccupancy getDbOccupancy() throws AuditRepositoryException;
    

    /**
     * The returned Iterable reads pages only while it is iterated; without an order, the
     * implementations here use LIFO.
     */
    public Iterable<AuditEvent> iterable(AuditEventCriteria... filters);
    public Iterable<AuditEvent> iterable(AuditEventOrder order, AuditEventCriteria... filters);

    public Page<AuditEvent> get(long pageNo, int pageSize, AuditEventCriteria... filters) throws AuditRepositoryException;
    public Page<AuditEvent> get(long pageNo, int pageSize, AuditEventOrder order, AuditEventCriteria... filters) throws AuditRepositoryException;
    

    public void add(AuditEvent auditEvent) throws AuditRepositoryException;
    public void add(Iterable<AuditEvent> auditEventIterable) throws AuditRepositoryException;
    /**
     * Copies every event that matches the criteria in another repository into this one.
     */
    public void add(AuditRepositoryService sourceRepositoryService, AuditEventCriteria... criteria) throws AuditRepositoryException;

    
    public void remove(AuditEvent auditEvent) throws AuditRepositoryException;
    /**
     * Deletes every event that matches the criteria.
     */
    public void remove(AuditEventCriteria... criteria) throws AuditRepositoryException;
    
    
    /**
     * Number of events that match the criteria.
     */
    public long count(AuditEventCriteria... criteria) throws AuditRepositoryException;
}
