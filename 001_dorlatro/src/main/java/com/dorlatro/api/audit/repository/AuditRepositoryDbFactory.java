/*
 * Supplies the GenericDB for GenericAuditRepositoryService.open, which rejects a null or closed
 * database.
 */
package com.dorlatro.api.audit.repository;

import com.dorlatro.db.GenericDB;

public interface AuditRepositoryDbFactory {
    public GenericDB getDb();
}
