package com.dorlatro.api.media.repository;

import com.dorlatro.db.GenericDB;

/**
 * Specifies the interface for media repository DB factories.
 */
public interface MediaRepositoryDbFactory {
	
	/**
	 * Retrieves a handle (or factory) to a DB containing the full media repository.
	 * 
	 * @return returns the media repository DB handle.
	 */
	public GenericDB getDb();
	
}
