/*
 * Base CRUD service over a GenericDAO that the subclass creates for the current EntityManager.
 * Subclasses supply the id lookup and the objects to store on create and update, and can veto an
 * operation in the pre hooks. Every public operation except setEntityListener runs under
 * requestLock, so calls on one instance are serialized, and every operation checks that an
 * EntityManager is set. create and update wrap the DAO call in a transaction and roll it back on
 * PersistenceException; remove calls delete without starting a transaction here. Paging computes
 * page counts here and leaves counting and fetching rows to supplier objects.
 */
package com.dorlatro.db;

import com.dorlatro.search.Page;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceException;

public abstract class GenericPersistenceService<T> {
    
    protected EntityManager em;
    protected GenericDAO<T> dao;
    protected GenericEntityListener<T> entityListener;

    /**
     * Guards em and dao together. Java monitors are reentrant, so update can call get while it
     * already holds this lock.
     */
    protected Object requestLock;
    
    protected abstract GenericDAO<T> createDao(EntityManager em);

    protected abstract Long getId(T t) throws PersistenceException;
    
    protected abstract T getForCreate(T t) throws PersistenceException;
    
    protected abstract T getForUpdate(T t, T dbt) throws PersistenceException;
    
    protected void preCreate(T t) throws PreCreateException {};
    
    protected void preUpdate(T t) throws PreUpdateException {};
    
    protected void preRemove(T t) throws PreRemoveException {};
    
    protected void validateEm() throws PersistenceException {
        if (em == null) {
            throw new PersistenceException("Specify an Entity Manager");
        }
    }
    
    public GenericPersistenceService(EntityManager em) {
        this(em, null);
    }
    
    public GenericPersistenceService(EntityManager em, GenericEntityListener<T> entityListener) {
        requestLock = new Object();
        setEntityManager(em);
        // setEntityManager runs first, while entityListener is still null; setEntityListener then
        // attaches the real listener to the new DAO.
        setEntityListener(entityListener);
    }

    /**
     * Replaces the DAO along with the manager. If createDao throws IllegalArgumentException, dao
     * stays null and no listener is attached.
     */
    public void setEntityManager(EntityManager em) {
        synchronized (requestLock) {
            this.em = em;
            this.dao = null;
            try {
                this.dao = createDao(em);
                if (this.dao != null) {
                    this.dao.setEntityListener(entityListener);
                }
            } catch (IllegalArgumentException e) {
                // Nothing to do
            }
        }
    }
    
    public void setEntityListener(GenericEntityListener<T> entityListener) {
        this.entityListener = entityListener;
        if (this.dao != null) {
            this.dao.setEntityListener(entityListener);
        }
    }
    
    public T get(Long id) throws PersistenceException {
        synchronized (requestLock) {
            validateEm();
            
            try {
                // A NoResultException from the DAO becomes null, so callers test for null instead
                // of catching it.
                return dao.find(id.longValue());
            } catch (NoResultException nre) {
                return null;
            }
        }
    }
    
    public List<T> get(List<Long> ids) throws PersistenceException {
        synchronized (requestLock) {
            validateEm();
            
            try {
                return dao.find(ids);
            } catch (NoResultException nre) {
                return null;
            }
        }
    }
    
    public Page<T> get(long pageNo, int pageSize) throws PersistenceException {
        synchronized (requestLock) {
            // The suppliers wrap the DAO, so the general paging method below can also be given
            // custom count and fetch logic.
            RecordCountSupplier countSupplier = new RecordCountSupplier() {
                    @Override
                    public long getCount() throws PersistenceException {
                        return dao.getCount();
                    }
                };

            RecordListSupplier<T> listSupplier = new RecordListSupplier<T>() {
                    @Override
                    public List<T> find(long startRow, int pageSize) throws PersistenceException {
                        return dao.find(startRow, pageSize);
                    }
                };

            return get(pageNo, pageSize, countSupplier, listSupplier);
        }
    }
    
    public Page<T> get(long pageNo, int pageSize, 
                                RecordCountSupplier countSupplier,
                                RecordListSupplier<T> listSupplier)
                    throws PersistenceException {
        synchronized (requestLock) {
            validateEm();
            
            Page<T> page = new Page<T>();
            
            // Page numbers start at 1. A page number or page size of zero or less returns an empty
            // Page without any query.
            if ((pageNo <= 0) || (pageSize <= 0)) {
                return page;
            }
            
            long rowCount = countSupplier.getCount();
            page.setItemsAvailable(rowCount);
            
            if (rowCount <= 0) {
                // No more rows, return empty page
                return page;
            }

            // Ceiling division: 25 rows with pageSize 10 gives 25/10 = 2, and since 25 > 20 the
            // count becomes 3.
            long pageCount = rowCount / pageSize;
            if (rowCount > (pageSize * pageCount)) {
                pageCount++;
            }
            page.setPagesAvailable(pageCount);
            
            long actualPageNo = pageNo;
            // Asking for page 5 when only 3 pages exist returns page 3 instead of an empty page.
            if (pageNo > pageCount) {
                // If past last page, return last page
                actualPageNo = pageCount;
            }

            page.setPageNumber(actualPageNo);
            page.setItemsPerPage(pageSize);
            
            // Zero-based offset: page 3 with size 10 starts at row (3-1)*10 = 20 and returns the 5
            // remaining rows of 25.
            long startRow = (actualPageNo - 1) * pageSize;
            List<T> rsList = listSupplier.find(startRow, pageSize);                

            page.setPageItems(rsList); 

            return page;
        }
    }
    
    public T create(T t) throws PersistenceException {
        synchronized (requestLock) {
            validateEm();
            
            // The hook runs before the transaction begins, so an exception here aborts the call
            // with no transaction to roll back.
            preCreate(t);
            
            T dbt;
            
            dao.beginTxn();
            try {
                // Runs inside the transaction and returns the object that is actually persisted
                // and returned, which may differ from t.
                dbt = getForCreate(t);
                
                dao.create(dbt);

                dao.commitTxn();
                
                return dbt;
            } catch (PersistenceException e) {
                dao.rollbackTxn();
                throw e;
            }
        }
    }
    
    public T update(T t) throws PersistenceException {
        synchronized (requestLock) {
            validateEm();
            
            preUpdate(t);
            
            dao.beginTxn();
            try {
                // get re-enters requestLock and loads the stored entity inside this transaction;
                // if there is no row, the transaction is rolled back and null is returned.
                T dbt = get(getId(t));
                if (dbt == null) {
                    dao.rollbackTxn();
                    return null;
                }

                // The incoming values are applied to the loaded entity, and that result is what
                // gets updated and returned.
                dbt = getForUpdate(t, dbt);
                
                dao.update(dbt);

                dao.commitTxn();
                
                return dbt;
            } catch (PersistenceException e) {
                dao.rollbackTxn();
                throw e;
            }
        }
    }
    
    public void remove(T t) throws PersistenceException {
        synchronized (requestLock) {
            // getId runs before validateEm, so an entity without an id returns quietly even when
            // no EntityManager is set.
            Long id = getId(t);
            if (id == null) {
                return;
            }
            
            validateEm();

            preRemove(t);

            dao.delete(id.longValue());
        }
    }
    
    public void remove(Long id) throws PersistenceException {
        synchronized (requestLock) {
            if (id == null) {
                return;
            }
            
            validateEm();
            
            // Loads the entity so that preRemove sees its stored state; an id with no matching row
            // does nothing.
            T dbt = get(id);
            if (dbt == null) {
                return;
            }

            preRemove(dbt);
            
            dao.delete(id.longValue());
        }
    }

    public long count() throws PersistenceException {
        synchronized (requestLock) {
            validateEm();
            
            return dao.getCount();
        }
    }
}
