package com.dorlatro.db;

import javax.persistence.PersistenceException;

/**
 * The {@code PreCreateException} exception can be used to prevent the creation of records in the database.
 */
public class PreCreateException extends PersistenceException 	 {
	private static final long serialVersionUID = -8379328963834788014L;

	public PreCreateException() {
	}

	public PreCreateException(String message, Throwable cause) {
		super(message, cause);
	}

	public PreCreateException(String message) {
		super(message);
	}

	public PreCreateException(Throwable cause) {
		super(cause);
	}

}
