package com.dorlatro.db;

import javax.persistence.PersistenceException;

/**
 * The {@code PreUpdateException} exception can be used to prevent the update of records in the database.
 * 
 * <p>
 * An exception of this type when thrown by a pre update callback method, will result in the update being rejected with no further processing.
 */
public class PreUpdateException extends PersistenceException 	 {
	private static final long serialVersionUID = -1319375862916562265L;

	public PreUpdateException() {
	}

	public PreUpdateException(String message, Throwable cause) {
		super(message, cause);
	}

	public PreUpdateException(String message) {
		super(message);
	}

	public PreUpdateException(Throwable cause) {
		super(cause);
	}

}
