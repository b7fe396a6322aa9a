package com.dorlatro.api.media.repository;

import com.dorlatro.metadata.SessionMetaData;
import com.dorlatro.metadata.SessionMetaDataOrder;
import com.dorlatro.metadata.search.MetaDataCriteria;
import com.dorlatro.search.Page;

import java.util.ArrayList;
import java.util.List;

/**
 * MediaRepositoryPager provides a way of consuming MediaRepositoryService data in bounded chunks.<br>
 * <br>
 * MediaRepositoryPager is most useful in the case where an application wishes to get subsets of items without
 * grabbing the entire result set from the media repository -- for instance when the end user
 * only needs to see one page of items at a time, but needs the ability to browse through the
 * whole media repository contents.<br>
 * <br>
 * This utility aggregates the following:<br>
 * <ul>
 * <li>A MediaRepositoryService where the media repository is located -- this is given at construction</li>
 * <li>A SessionMetaDataOrder ordering which defaults to LIFO (most recent first) but can be set</li>
 * <li>A 1 based paged result set from the most recent request (initially empty)</li>
 * <li>The current number of items per page (defaults to 100)</li>
 * </ul>
 * <br>
 * Utility provides paging capability to move to the first, next, previous and last page, with
 * boundary checks to ensure that it does not try to access pages outside of the result set.<br>
 * <br>
 * The idea is that an application can call the "get" method with some MediaRepositoryService
 * filter critaria a single time to retrieve and cache a specific Page of SessionMetaData,
 * and then may call the utility as it moves through the multiple pages.<br>
 * <br>
 * <b>In contrast to MetaDataIterator</b>, which will automatically
 * move through pages of result sets, this utility will only provide the results from the current
 * cached page -- so getting item counts may be necessary.<br>
 * @see MediaRepositoryService
 * @see SessionMetaData
 */
public class MediaRepositoryPager
{
	/**
	 * The minimum acceptable items per page.
	 */
	public static final int MIN_PAGE_SIZE = 1;
	/**
	 * The maximum acceptable items per page.
	 */
	public static final int MAX_PAGE_SIZE = 100;
	
	private MediaRepositoryService mediaRepositoryService;
	private Page<SessionMetaData> currentPage;
	private SessionMetaDataOrder order;
	private int itemsPerPage;
	
	/**
	 * Construct a MediaRepositoryPager with the MediaRepositoryService as required.<br>
	 * <br>
	 * It defaults to 100 items per page and SessionMetaDataOrder is LIFO
	 * @param mediaRepositoryService The MediaRepositoryService used to retrieve the results.
	 */
	public MediaRepositoryPager(MediaRepositoryService mediaRepositoryService)
	{
		this.mediaRepositoryService = mediaRepositoryService;
		this.currentPage = new Page<SessionMetaData>();
		this.order = SessionMetaDataOrder.LIFO;
		// The default of 100 is the same as MAX_PAGE_SIZE, so a new pager fetches the largest page
		// allowed.
		this.itemsPerPage = 100;
	}
	/**
	 * Get the current page number in the paged list.<br>
	 * <br>
	 * This is a 1-based number.
	 * @return The current page number in the paged list.
	 */
	public long getPageNumber()
	{
		// This is the page number of the last page fetched, not the one last requested. It is what
		// next, previous and current navigation start from.
		return currentPage.getPageNumber();
	}
	/**
	 * Get the number of pages available in the current page list result -- based upon the
	 * search criteria last used for get a page of items.
	 * @return The number of pages available in the current page list result.
	 */
	public long getPagesAvailable()
	{
		return currentPage.getPagesAvailable();
	}
	/**
	 * Get the items per page used when next requesting/computing the paged list.
	 * @return The items per page used when next requesting/computing the paged list.
	 */
	public int getItemsPerPage()
	{
		return itemsPerPage;
	}
	/**
	 * Set the items per page used when next requesting/computing the paged list.
	 * @param itemsPerPage The new items per page to use
	 */
	public void setItemsPerPage(int itemsPerPage)
	{
		// Only values from 1 to 100 are accepted. Anything else throws and leaves the previous
		// page size in place.
		if(itemsPerPage >= MIN_PAGE_SIZE && itemsPerPage <= MAX_PAGE_SIZE)
		{
			this.itemsPerPage = itemsPerPage;			
		}
		else throw new IllegalArgumentException("Accepting only: " + MIN_PAGE_SIZE + " >= itemsPerPage <= " + MAX_PAGE_SIZE);		
	}
	/**
	 * Get the total number of items from the result set geneerated from the last search done using criteria.
	 * @return The total number of items from the result set geneerated from the last search done using criteria.
	 */
	public long getItemsAvailable()
	{
		return currentPage.getItemsAvailable();
	}
	/**
	 * Get the number of items for the current page.
	 * @return The number of items for the current page.
	 */
	public long getItemsOnPage()
	{
		// This can be fewer than itemsPerPage on the last page. After refreshCurrentPage it also
		// drops any items that were removed.
		return currentPage.getPageItems().size();
	}
	/**
	 * Get the requested page worth of data matching the given MetaDataCriteria filters and the current orderring.
	 * @param pageNo The 1 based page number of desired;
	 * @param filters The criteria to filter upon;
	 * @return the page of data specified from the request;
	 * @throws MediaRepositoryException if it cannot access the underlying media repository.
	 */
	public List<SessionMetaData> getPage(long pageNo, MetaDataCriteria... filters) throws MediaRepositoryException
	{
		return getPage(pageNo, order, filters);
	}
	/**
	 * Get the requested page worth of data matching the given MetaDataCriteria filters and the current ordering.
	 * @param pageNo The 1 based page number of desired;
	 * @param order The ordering to apply to results.
	 * @param filters The criteria to filter upon;
	 * @return the page of data specified from the request;
	 * @throws MediaRepositoryException if it cannot access the underlying media repository.
	 */
	public List<SessionMetaData> getPage(long pageNo, SessionMetaDataOrder order, MetaDataCriteria... filters) throws MediaRepositoryException
	{
		// The order given here is kept and used by every later first, next, previous, last and
		// current request.
		this.order = order;
		currentPage = mediaRepositoryService.get(pageNo, itemsPerPage, order, filters);
		// A null result from the service becomes an empty Page, so the getters and later
		// navigation never work on a null page.
		if(currentPage == null) currentPage = new Page<SessionMetaData>();
		return currentPage.getPageItems();
	}
	/**
	 * Get the current page again using the current order and the given MetaDataCriteria filters.<br>
	 * This can be used when only using filter criteria based on dynamic conditions 
	 * such as "newer than...", "status is ready", "archive file in bucket 55" which
	 * may change over time.  <b>If the filter criteria being used stays fixed, this request
	 * function does nothing more than return the current page.</b>
	 * Changing the current order will re-order the current page results contents.<br>
	 * @param filters The criteria to filter upon;
	 * @return the page of data specified from the request;
	 * @throws MediaRepositoryException if it cannot access the underlying media repository.
	 */
	public List<SessionMetaData> getCurrentPage(MetaDataCriteria... filters) throws MediaRepositoryException
	{
		// The same page number is requested again, so criteria that depend on time or status are
		// evaluated afresh.
		long pageNo = getPageNumber();
		return getPage(pageNo, order, filters);
	}
	/**
	 * Refresh the existing paged result set with the latest data -- keeping the same sublist order.<br>
	 * This does not bring in any newly added items, will discard removed items, and will include updates (e.g. status).<br>
	 * This is useful when the end user is viewing the contents of database and they only wish to refresh the currently displayed items.<br>
	 * @return The current refreshed page contents.
	 * @throws MediaRepositoryException if it cannot access the underlying media repository.
	 */
	public List<SessionMetaData> refreshCurrentPage() throws MediaRepositoryException
	{
		// With a null page the service is never called; an empty page is started instead.
		if(currentPage == null)
		{
			currentPage = new Page<SessionMetaData>();
			return currentPage.getPageItems();
		}
		// An empty page skips the service call. Only the items are replaced, so the page number
		// and counts stay those of the last get.
		if(!currentPage.getPageItems().isEmpty())
		{
		    List<SessionMetaData> smdList = mediaRepositoryService.refresh(currentPage.getPageItems(), order);
		    // A null result is treated as every item having been removed.
		    if(smdList == null) currentPage.setPageItems(new ArrayList<SessionMetaData>());
		    else currentPage.setPageItems(smdList);
		}
		return currentPage.getPageItems();
	}
	/**
	 * Get the first page of data available using the last applied order and filtering criteria.<br>
	 * <b>Note</b> -- paging is 1 based, and not 0 based.
	 * @param filters The criteria to filter upon;
	 * @return The first page of the paged result set as a list.
	 * @throws MediaRepositoryException if it cannot access the underlying media repository.
	 */
	public List<SessionMetaData> getFirstPage(MetaDataCriteria... filters) throws MediaRepositoryException
	{
		return getPage(1, order, filters);
	}
	/**
	 * Get the next page of data available using the last applied order and filtering criteria, or the last available.
	 * @param filters The criteria to filter upon;
	 * @return The next page of data after the current paged result set as a list
	 * @throws MediaRepositoryException if it cannot access the underlying media repository.
	 */
	public List<SessionMetaData> getNextPage(MetaDataCriteria... filters) throws MediaRepositoryException
	{
		long pageNo = getPageNumber();
		// The page number moves forward but stops at the last page. For example, page 3 of 5
		// becomes 4, and page 5 of 5 stays 5.
		if(pageNo < getPagesAvailable()) pageNo++;
		else pageNo = getPagesAvailable();
		return getPage(pageNo, order, filters);
	}
	/**
	 * Get the previous page of data available using the last applied order, or the first available.
	 * @param filters The criteria to filter upon;
	 * @return The previous page of data before the current paged result set as a list
	 * @throws MediaRepositoryException if it cannot access the underlying media repository.
	 */
	public List<SessionMetaData> getPreviousPage(MetaDataCriteria... filters) throws MediaRepositoryException
	{
		long pageNo = getPageNumber();
		// The page number moves back but never below 1, because paging is 1 based.
		if(pageNo > 1) pageNo--;
		else pageNo = 1;
		return getPage(pageNo, order, filters);
	}
	/**
	 * Get the last page of data available using the last applied order and filtering criteria.<br>
	 * <b>Note</b> -- if there are no available pages, this returns the first page which will be an empty list.
	 * @param filters The criteria to filter upon;
	 * @return The last page of data for the paged result set as a list
	 * @throws MediaRepositoryException if it cannot access the underlying media repository.
	 */
	public List<SessionMetaData> getLastPage(MetaDataCriteria... filters) throws MediaRepositoryException
	{
		long pageNo = getPagesAvailable();
		// Zero or one available page both request page 1, so an empty repository gives page 1 as
		// an empty list.
		if(pageNo <= 1) pageNo = 1;
		return getPage(pageNo, order, filters);
	}
}
