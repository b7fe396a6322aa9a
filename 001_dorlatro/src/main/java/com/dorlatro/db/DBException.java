package com.dorlatro.db;

/**
 * A database could not be created or opened.
 */
public class DBException extends Exception {

    private static final long serialVersionUID = 1L;

    public DBException(String message) {
        super(message);
    }

    public DBException(String message, Throwable cause) {
        super(message, cause);
    }
}
