/*
 * Reaches a remote audit event store over HTTP or HTTPS through AuditRestApiClient, offering the
 * same repository contract as the database version. open builds the client, adds key and trust
 * managers from KeyStoreService for https, and calls options() to check that the remote end
 * answers; any failure there closes the client again. The other operations require an open
 * repository and turn each call into one or more client requests, wrapping failures in
 * AuditRepositoryException. Iteration and bulk removal page through this object with
 * AuditEventIterator.
 */
package com.dorlatro.api.audit.repository;

import com.dorlatro.api.audit.rest.AuditRestApiClient;
import com.dorlatro.audit.AuditEvent;
import com.dorlatro.audit.AuditEventOrder;
import com.dorlatro.audit.search.AuditEventCriteria;
import com.dorlatro.db.DBOccupancy;
import com.dorlatro.search.Page;
import com.dorlatro.security.KeyStoreService;

import java.io.IOException;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.util.Iterator;

import org.apache.cxf.configuration.jsse.TLSClientParameters;

public class RestAuditRepositoryService implements AuditRepositoryService {
    private URI             aeBaseUri;
    /**
     * Non-null exactly while the repository is open.
     */
    private AuditRestApiClient aeClient;
    
    
    /**
     * URI.create throws IllegalArgumentException for a malformed string.
     */
    public RestAuditRepositoryService(String aeUri) {
        this(URI.create(aeUri));
    }
    
    
    public RestAuditRepositoryService(URI aeBaseUri) {
        // Rejects null and any URI whose scheme is not http or https, including relative URIs,
        // whose scheme is null.
        if(aeBaseUri == null || (! "http".equals(aeBaseUri.getScheme()) && ! "https".equals(aeBaseUri.getScheme()))) throw new IllegalArgumentException("Bad audit event access URI: " + aeBaseUri);
        this.aeBaseUri = aeBaseUri;
        this.aeClient = null;
    }
    
    
    @Override
    public void open() throws AuditRepositoryException {
        if(isOpen()) return;
        
        aeClient = new AuditRestApiClient(aeBaseUri);
        if("https".equals(aeBaseUri.getScheme())) {
            try {
                TLSClientParameters tlsParams = new TLSClientParameters();
                // Client keys and trusted certificates both come from the shared KeyStoreService
                // instance.
                tlsParams.setKeyManagers(KeyStoreService.getInstance().getKeyManagers());
                tlsParams.setTrustManagers(KeyStoreService.getInstance().getTrustManagers());
                aeClient.setTlsParameters(tlsParams);
            } catch (GeneralSecurityException e) {
                // Drops the half-built client so that isOpen reports false after the failure.
                close();
                throw new AuditRepositoryException("Cannot enable TLS", e);
            }
        }

        try {
            // Probe call: if it fails, the repository stays closed and the cause is attached to
            // the exception.
            aeClient.options();
        } catch (Exception e) {
            close();
            throw new AuditRepositoryException("No response from remote end", e);
        }
    }

    
    @Override
    public void close() {
        if(aeClient != null) {
            // Nulling the field is what marks the repository as closed.
            aeClient.close();
            aeClient = null;
        }
    }
    

    @Override
    public boolean isOpen() {
        // Only tracks whether a client exists; the remote end is not contacted again.
        return aeClient != null;
    }
    
    
    @Override
    public DBOccupancy getDbOccupancy() throws AuditRepositoryException {
        if(!isOpen()) throw new IllegalStateException();
        
        try {
            // IOException from the client is wrapped with the base URI in the message.
            return aeClient.getOccupancy();
        } catch (IOException e) {
            throw new AuditRepositoryException("Cannot determine occupancy of " + aeBaseUri, e);
        }
    }

    
    @Override
    public Iterable<AuditEvent> iterable(AuditEventCriteria... filters) {
        return iterable(AuditEventOrder.LIFO, filters);
    }

    
    @Override
    public Iterable<AuditEvent> iterable(AuditEventOrder order, AuditEventCriteria... filters) {
        if(!isOpen()) throw new IllegalStateException();
        
        Iterable<AuditEvent> i = new Iterable<AuditEvent>() {
            @Override
            public Iterator<AuditEvent> iterator() {
                // Each call to iterator() starts a fresh walk from page 1 with the captured order
                // and filters.
                return new AuditEventIterator(RestAuditRepositoryService.this, order, filters);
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
        try {
            // Any failure, runtime errors included, becomes AuditRepositoryException naming the
            // base URI.
            return aeClient.getEvents(pageNo, pageSize, order, filters);
        } catch (Throwable t) {
            throw new AuditRepositoryException("Cannot fetch audit events from " + aeBaseUri, t);
        }
    }

    
    @Override
    public void add(AuditEvent auditEvent) throws AuditRepositoryException {
        if(!isOpen()) throw new IllegalStateException();
        
        URI uri = aeClient.createEvent(auditEvent);
        // A null URI from createEvent is treated as a failed insert.
        if(uri == null) throw new AuditRepositoryException("Cannot add audit events to " + aeBaseUri);
    }

    
    @Override
    public void add(Iterable<AuditEvent> auditEventIterable) throws AuditRepositoryException {
        if(!isOpen()) throw new IllegalStateException();

        Iterator<AuditEvent> mi = auditEventIterable.iterator();
        // Stops at the first failed insert; events before it have already been sent.
        while(mi.hasNext()) {
            AuditEvent ae = mi.next();
            URI uri = aeClient.createEvent(ae);
            if(uri == null) throw new AuditRepositoryException("Cannot add audit events to " + aeBaseUri);
        }
    }

    
    @Override
    public void add(AuditRepositoryService sourceRepositoryService, AuditEventCriteria... sourceEventFilters) throws AuditRepositoryException {
        if(!isOpen()) throw new IllegalStateException();
        
        // The source is read page by page through its own iterable in LIFO order, and each event
        // is posted separately.
        Iterable<AuditEvent> i = sourceRepositoryService.iterable(sourceEventFilters);
        add(i);
    }
    

    @Override
    public void remove(AuditEvent auditEvent) throws AuditRepositoryException {
        if(!isOpen()) throw new IllegalStateException();
        
        // A false result from removeEvent is treated as a failed delete.
        if(! aeClient.removeEvent(auditEvent)) {
            throw new AuditRepositoryException("Cannot remove audit events from " + aeBaseUri);
        }
    }

    
    @Override
    public void remove(AuditEventCriteria... filters) throws AuditRepositoryException {
        if(!isOpen()) throw new IllegalStateException();
        
        // Removal goes straight through the client rather than the iterator's remove, but the
        // iterator still sees the page count shrink on its next fetch and re-reads the same page
        // number.
        Iterator<AuditEvent> i = iterable(filters).iterator();
        while(i.hasNext()) {
            AuditEvent ae = i.next();
            if(! aeClient.removeEvent(ae)) {
                throw new AuditRepositoryException("Cannot remove audit events from " + aeBaseUri);
            }
        }
    }
    
    
    @Override
    public long count(AuditEventCriteria... criteria) throws AuditRepositoryException {
        if(!isOpen()) throw new IllegalStateException();
        
        // Asks for a one-item first page in the default LIFO order and reads its total item count.
        Page<AuditEvent> p = get(1, 1, criteria);
        return p.getItemsAvailable();
    }
}
