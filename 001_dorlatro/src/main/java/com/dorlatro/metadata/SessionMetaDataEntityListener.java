package com.dorlatro.metadata;

import com.dorlatro.db.GenericEntityListener;

/**
 * Told about the session metadata records a SessionMetaDataPersistenceService stores, updates and removes.
 */
public interface SessionMetaDataEntityListener extends GenericEntityListener<SessionMetaData> {
}
