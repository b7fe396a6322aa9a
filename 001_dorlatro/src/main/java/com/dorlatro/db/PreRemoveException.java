package com.dorlatro.db;

import javax.persistence.PersistenceException;

/**
 * The {@code PreRemoveException} exception can be used to prevent the removal of records in the database.
 */
public class PreRemoveException extends PersistenceException 	 {
	private static final long serialVersionUID = 6822067657381302224L;

	public PreRemoveException() {
	}

	public PreRemoveException(String message, Throwable cause) {
		super(message, cause);
	}

	public PreRemoveException(String message) {
		super(message);
	}

	public PreRemoveException(Throwable cause) {
		super(cause);
	}

}
