package com.dorlatro.api.media.repository;

import com.dorlatro.metadata.SessionMetaData;
import com.dorlatro.metadata.SessionMetaDataOrder;
import com.dorlatro.metadata.search.MetaDataCriteria;
import com.dorlatro.search.Page;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * MetaDataIterator is an iterator which consumes a service that can return
 * paged subsets of results from an iterator then iterates over them,
 * one page at a time.<br>
 * <br>
 * This uses MediaRepositoryService.get(page...) and given the same
 * filters, should return page by page the full result set with
 * the best performance in order to maintain the&nbsp;
 * SessionMetaDataOrder specified.<br>
 * <br>
 * <b>NOTE: This is not thread safe</b> as if another thread is
 * modifying the underlying media repository at the same time it is being iterated by this it might
 * miss removing an item or adding an item -- it is best to use filters.
 * Also, note that for performance reasons, page iteration does not re-fetch already considered pages in
 * the result set, which means that last minute updates might not actually show up until the
 * next fresh iterator is constructed.
 * <br>
 * <br>
 * Depending upon the implementation of MediaRepositoryService and its hosting
 * Engine, the iterator is likely more performant than looping through the
 * result fetching 1 at a time using get(filters...).<br>
 * <br>
 * An underlying MediaRepositoryService instance is required
 * to be passed into the constructor of this, so any MediaRepositoryService instances can leverage
 * this class to wrap their iterator
 * methods.
 * <br>
 * @see MediaRepositoryService
 * @see SessionMetaData
 */
class MetaDataIterator implements Iterator<SessionMetaData>
{
	private MediaRepositoryService mediaRepositoryService;
	private SessionMetaDataOrder order;
	private MetaDataCriteria[] filters;
	private Page<SessionMetaData> smdPage;
	private Iterator<SessionMetaData> smdPageIterator;
	private SessionMetaData smdLast;
	
	/**
	 * Constructs an iterator specified using the entrypoint search methods of MediaRepository using an underlying
	 * media repository.
	 * @param mediaRepositoryService The underlying MediaRepositoryService being used;
	 * @param filters The MetaDataCriteria filters to use while iterating.
	 */
	public MetaDataIterator(MediaRepositoryService mediaRepositoryService, MetaDataCriteria... filters)
	{
		this(mediaRepositoryService, SessionMetaDataOrder.LIFO, filters);
	}
	/**
	 * Constructs an iterator specified using the entrypoint search methods of MediaRepository using an underlying
	 * media repository, using the given order for sorting pages.
	 * @param mediaRepositoryService The underlying MediaRepositoryService being used;
	 * @param order The SessionMetaData orderring to use;
	 * @param filters The MetaDataCriteria filters to use while iterating.
	 */
	public MetaDataIterator(MediaRepositoryService mediaRepositoryService, SessionMetaDataOrder order, MetaDataCriteria... filters)
	{
		this.mediaRepositoryService = mediaRepositoryService;
		this.order = order;
		this.filters = filters;
		this.smdPage = null;
		this.smdPageIterator = null;
		this.smdLast = null;
	}
	@Override
	public boolean hasNext()
	{
		// A new page is fetched only once the current page's items are used up.
		if((smdPageIterator == null) || !smdPageIterator.hasNext())
		{
			try
			{
				int pageSize = 100;
				// After the first page, the current page number is fetched again to compare the
				// page counts before moving on.
				long pageNo = (smdPage == null)? 1:smdPage.getPageNumber();
				if(smdPage == null) smdPage = mediaRepositoryService.get(pageNo, pageSize, order, filters);
				else
				{
					Page<SessionMetaData> p = mediaRepositoryService.get(pageNo, pageSize, order, filters);
					// Fewer pages means items were removed. Reading the same page number again
					// picks up items that shifted into it instead of skipping past them.
					if(p.getPagesAvailable() < smdPage.getPagesAvailable()) smdPage = p; // DB changed (might miss some elements)
					else
					{
						pageNo++;
						// Past the last page, an empty page ends the iteration. For example,
						// finishing page 3 of 3 gives page 4, which is greater than 3.
						if(pageNo <= smdPage.getPagesAvailable()) smdPage = mediaRepositoryService.get(pageNo, pageSize, order, filters);
						else smdPage = new Page<SessionMetaData>();
					}
				}
				// Iterating a copy lets remove() drop items through this iterator without changing
				// the Page's own list.
				List<SessionMetaData> copyPageItems = new ArrayList<SessionMetaData>(smdPage.getPageItems());
				smdPageIterator = copyPageItems.iterator();
			}
			catch(MediaRepositoryException e)
			{
				// Iterator methods cannot throw checked exceptions, so repository failures surface
				// as IllegalStateException.
				throw new IllegalStateException(e);
			}
		}
		return smdPageIterator.hasNext();
	}
	@Override
	public SessionMetaData next()
	{
		if(!hasNext()) throw new NoSuchElementException();
		smdLast = smdPageIterator.next();
		return smdLast;
	}
	@Override
	public void remove()
	{
		// remove() needs a prior next(). Clearing smdLast afterwards makes a second remove()
		// throw.
		if((smdPageIterator == null) || (smdLast == null)) throw new IllegalStateException();
		try
		{
			// The repository removal comes first; the local item is dropped only if that succeeds.
			mediaRepositoryService.remove(smdLast);
			smdPageIterator.remove();
			smdLast = null;
		}
		catch(MediaRepositoryException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
