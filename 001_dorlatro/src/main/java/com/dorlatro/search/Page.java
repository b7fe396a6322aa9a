package com.dorlatro.search;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a paged query: its items, its number (from 1), the page size and how many
 * items and pages the whole query holds. A new page is empty (number 0).
 */
public class Page<T> {

	private long pageNumber;
	private int itemsPerPage;
	private long pagesAvailable;
	private long itemsAvailable;
	private List<T> pageItems = new ArrayList<>();

	public long getPageNumber() {
		return pageNumber;
	}

	public void setPageNumber(long pageNumber) {
		this.pageNumber = pageNumber;
	}

	public int getItemsPerPage() {
		return itemsPerPage;
	}

	public void setItemsPerPage(int itemsPerPage) {
		this.itemsPerPage = itemsPerPage;
	}

	public long getPagesAvailable() {
		return pagesAvailable;
	}

	public void setPagesAvailable(long pagesAvailable) {
		this.pagesAvailable = pagesAvailable;
	}

	public long getItemsAvailable() {
		return itemsAvailable;
	}

	public void setItemsAvailable(long itemsAvailable) {
		this.itemsAvailable = itemsAvailable;
	}

	public List<T> getPageItems() {
		return pageItems;
	}

	public void setPageItems(List<T> pageItems) {
		this.pageItems = pageItems == null ? new ArrayList<>() : pageItems;
	}
}
