package com.dorlatro.db;

import java.util.List;

import javax.persistence.PersistenceException;

/**
 * Supplies one page of the records of a paged query.
 */
public interface RecordListSupplier<T> {

    public List<T> find(long startRow, int pageSize) throws PersistenceException;
}
