/*
 * Checked exception for failures opening, reading or writing an audit repository; the
 * implementations wrap lower-level errors in it as the cause.
 */
package com.dorlatro.api.audit.repository;

public class AuditRepositoryException extends Exception {
    private static final long serialVersionUID = 902512133551755153L;

    
    public AuditRepositoryException() {
    }

    
    public AuditRepositoryException(String message, Throwable cause) {
        super(message, cause);
    }

    
    public AuditRepositoryException(String message) {
        super(message);
    }

    
    public AuditRepositoryException(Throwable cause) {
        super(cause);
    }
}
