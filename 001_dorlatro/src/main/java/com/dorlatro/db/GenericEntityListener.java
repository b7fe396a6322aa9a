package com.dorlatro.db;

/**
 * Told about each entity a DAO has created, updated or removed, once the change is committed.
 */
public interface GenericEntityListener<T> {

    public void postCreate(T t);

    public void postUpdate(T t);

    public void postRemove(T t);
}
