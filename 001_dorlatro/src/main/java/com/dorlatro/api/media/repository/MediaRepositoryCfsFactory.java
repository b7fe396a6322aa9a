package com.dorlatro.api.media.repository;

import com.dorlatro.cfs.Cfs;

/**
 * Specifies the interface for media repository CFS factories.
 */
public interface MediaRepositoryCfsFactory {
	
	/**
	 * Retrieves a handle (or factory) to a CFS containing the full media repository.
	 * 
	 * @return returns the media repository CFS handle.
	 */
	public Cfs getCfs();
	
}
