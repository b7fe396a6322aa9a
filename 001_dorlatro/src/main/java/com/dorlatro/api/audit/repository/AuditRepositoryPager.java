/*
 * Keeps a cursor over pages of audit events from an AuditRepositoryService, with first, previous,
 * current, next and last navigation. Each navigation call works out a page number from the last
 * fetched Page and passes it to getPage, which stores the new Page so the getters report its
 * number, counts and size. The sort order is remembered between calls but the filters are not, so
 * callers pass the same filters each time to keep page numbers and counts consistent.
 */
package com.dorlatro.api.audit.repository;

import com.dorlatro.audit.AuditEvent;
import com.dorlatro.audit.AuditEventOrder;
import com.dorlatro.audit.search.AuditEventCriteria;
import com.dorlatro.search.Page;

import java.util.List;

public class AuditRepositoryPager {
    public static final int MIN_PAGE_SIZE = 1;
    public static final int MAX_PAGE_SIZE = 100;
	
    private AuditRepositoryService  auditRepositoryService;
    /**
     * Starts as a default-constructed Page, so the getters can be called before any fetch.
     */
    private Page<AuditEvent>        currentPage;
    private AuditEventOrder         order;
    private int                     itemsPerPage;
	

    public AuditRepositoryPager(AuditRepositoryService auditRepositoryService) {
        this.auditRepositoryService = auditRepositoryService;
		
        this.currentPage = new Page<AuditEvent>();
        this.order = AuditEventOrder.LIFO;
        this.itemsPerPage = MAX_PAGE_SIZE;
    }
	
	
    public long getPageNumber() {
        return currentPage.getPageNumber();
    }

	
    public long getPagesAvailable() {
        return currentPage.getPagesAvailable();
    }

	
    public int getItemsPerPage() {
        return itemsPerPage;
    }

	
    public void setItemsPerPage(int itemsPerPage) {
        // Page sizes outside 1 to 100 are rejected; the constructor sets 100.
        if(itemsPerPage < MIN_PAGE_SIZE || itemsPerPage > MAX_PAGE_SIZE) throw new IllegalArgumentException("Accepting only: " + MIN_PAGE_SIZE + " >= itemsPerPage <= " + MAX_PAGE_SIZE);
        this.itemsPerPage = itemsPerPage;
    }

	
    public long getItemsAvailable() {
        return currentPage.getItemsAvailable();
    }
	
	
    public long getItemsOnPage() {
        return currentPage.getPageItems().size();
    }

	
    public List<AuditEvent> getPage(long pageNo, AuditEventCriteria... filters) throws AuditRepositoryException {
        return getPage(pageNo, order, filters);
    }

	
    public List<AuditEvent> getPage(long pageNo, AuditEventOrder order, AuditEventCriteria... filters) throws AuditRepositoryException {
        // An order given here replaces the stored one and is reused by later navigation calls.
        this.order = order;
        currentPage = auditRepositoryService.get(pageNo, this.itemsPerPage, order, filters);
        // A null result from the service is replaced by a default-constructed Page so the getters
        // stay usable.
        if(currentPage == null) {
            currentPage = new Page<AuditEvent>();
        }
        return currentPage.getPageItems();
    }

	
    public List<AuditEvent> getCurrentPage(AuditEventCriteria... filters) throws AuditRepositoryException {
        long pageNo = getPageNumber();
        return getPage(pageNo, order, filters);
    }

	
    public List<AuditEvent> getFirstPage(AuditEventCriteria... filters) throws AuditRepositoryException {
        return getPage(1, order, filters);
    }
	
	
    public List<AuditEvent> getNextPage(AuditEventCriteria... filters) throws AuditRepositoryException {
        long pageNo = getPageNumber();
        // Clamps at the last page: with 3 pages available and page 3 current, page 3 is fetched
        // again.
        if(pageNo < getPagesAvailable()) {
            pageNo++;
        } else {
            pageNo = getPagesAvailable();
        }
        return getPage(pageNo, order, filters);
    }

	
    public List<AuditEvent> getPreviousPage(AuditEventCriteria... filters) throws AuditRepositoryException {
        long pageNo = getPageNumber();
        // Never goes below page 1, so from page 1 it re-reads page 1.
        if(pageNo > 1) {
            pageNo--;
        } else {
            pageNo = 1;
        }
        return getPage(pageNo, order, filters);
    }

	
    public List<AuditEvent> getLastPage(AuditEventCriteria... filters) throws AuditRepositoryException {
        long pageNo = getPagesAvailable();
        // With no pages available, page 1 is requested instead of page 0.
        if(pageNo <= 1) pageNo = 1;
        return getPage(pageNo, order, filters);
    }
}
