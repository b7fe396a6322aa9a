/*
 * Walks every audit event matching a set of filters by pulling pages of 100 from an
 * AuditRepositoryService, one page at a time and only once the previous page is used up. hasNext
 * does all of the repository reads, while next only advances through a local copy of the current
 * page and remembers the returned event so that remove can delete it from the repository. Between
 * pages it checks whether the total page count shrank, as happens when events were deleted in the
 * meantime, and in that case it re-reads the same page number instead of moving on.
 */
package com.dorlatro.api.audit.repository;

import com.dorlatro.audit.AuditEvent;
import com.dorlatro.audit.AuditEventOrder;
import com.dorlatro.audit.search.AuditEventCriteria;
import com.dorlatro.search.Page;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

class AuditEventIterator implements Iterator<AuditEvent> {
    private AuditRepositoryService        auditRepositoryService;
    private AuditEventOrder               order;
    /**
     * Passed unchanged to every page request, so all pages use the same selection.
     */
    private AuditEventCriteria[]          filters;
    /**
     * Last page fetched, null until the first hasNext call; its page number and page count decide
     * which page is fetched next.
     */
    private Page<AuditEvent>              aePage;
    private Iterator<AuditEvent>          aePageIterator;
    /**
     * Event most recently returned by next, cleared after remove so that a second remove without a
     * next in between fails.
     */
    private AuditEvent                    aeLast;

    
    public AuditEventIterator(AuditRepositoryService auditRepositoryService, AuditEventCriteria... filters) {
        this(auditRepositoryService, AuditEventOrder.LIFO, filters);
    }

    
    public AuditEventIterator(AuditRepositoryService auditRepositoryService, AuditEventOrder order, AuditEventCriteria... filters) {
        this.auditRepositoryService = auditRepositoryService;
        this.order = order;
        this.filters = filters;
        this.aePage = null;
        this.aePageIterator = null;
        this.aeLast = null;
    }
    
    
    @Override
    public boolean hasNext() {
        if(aePageIterator == null || !aePageIterator.hasNext()) {
            //
            // Check if there is a next page 
            //
            try {
                int pageSize = 100;
                long pageNo = (aePage == null) ? 1 : aePage.getPageNumber();

                if(aePage == null) {
                    aePage = auditRepositoryService.get(pageNo, pageSize, order, filters);
                } else {
                    Page<AuditEvent> p = auditRepositoryService.get(pageNo, pageSize, order, filters);
                    
                    // Example: 250 matching events give 3 pages of 100; if all 100 events from
                    // page 1 were removed, 150 remain, the count drops to 2, and page 1 is read
                    // again to get the next 100.
                    if(p.getPagesAvailable() < aePage.getPagesAvailable()) {
                        //
                        // Events were removed while iterating.
                        // We re-read the current page.
                        //
                        aePage = p;
                    } else {
                        pageNo++;

                        // Only these many pages are available.
                        if(pageNo <= aePage.getPagesAvailable()) {
                            aePage = auditRepositoryService.get(pageNo, pageSize, order, filters);
                        } else {
                            // Past the last page a default-constructed Page is used, and its items
                            // decide whether hasNext still reports true.
                            aePage = new Page<>();
                        }
                    }
                }

                //
                // Make a copy to allow concurrent repository access 
                //
                List<AuditEvent> copyPageItems = new ArrayList<>(aePage.getPageItems());
                aePageIterator = copyPageItems.iterator();
            } catch (AuditRepositoryException e) {
                // Iterator methods cannot throw checked exceptions, so repository failures surface
                // as IllegalStateException with the cause attached.
                throw new IllegalStateException(e);
            }
        }
        
        return aePageIterator.hasNext();
    }
    

    @Override
    public AuditEvent next() {
        if(!hasNext()) throw new NoSuchElementException();

        aeLast = aePageIterator.next();
        return aeLast;
    }

    @Override
    public void remove() {
        // Requires a preceding next whose event has not been removed yet.
        if(aePageIterator == null || aeLast == null) throw new IllegalStateException();
        try {
            // The event is deleted in the repository first, and the local copy drops it only if
            // that succeeds.
            auditRepositoryService.remove(aeLast);
            aePageIterator.remove();
            aeLast = null;
        } catch (AuditRepositoryException e) {
            throw new IllegalStateException(e);
        }
    }
}
