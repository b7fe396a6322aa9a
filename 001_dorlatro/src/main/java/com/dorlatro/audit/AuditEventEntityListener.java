package com.dorlatro.audit;

import com.dorlatro.db.GenericEntityListener;

/**
 * Told about the audit events an AuditEventPersistenceService stores, updates and removes.
 */
public interface AuditEventEntityListener extends GenericEntityListener<AuditEvent> {
}
