package com.dorlatro.db;

import javax.persistence.PersistenceException;

/**
 * Supplies the number of records a paged query spans.
 */
public interface RecordCountSupplier {

    public long getCount() throws PersistenceException;
}
