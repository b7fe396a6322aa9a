package com.dorlatro.db;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.PersistenceException;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Data access for one entity class (the type argument of the subclass) over an Entity Manager.
 * Changes made inside beginTxn/commitTxn are told to the entity listener after the commit.
 */
public abstract class GenericDAO<T> {
    private static Logger logger = LoggerFactory.getLogger(GenericDAO.class);

    protected EntityManager em;
    protected Class<T> persistentClass;
    protected GenericEntityListener<T> entityListener;

    private List<Runnable> pendingNotifications = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public GenericDAO(EntityManager em) {
        if (em == null) {
            throw new IllegalArgumentException("Specify an Entity Manager");
        }
        this.em = em;
        Type t = getClass().getGenericSuperclass();
        while (!(t instanceof ParameterizedType)) {
            t = ((Class<?>) t).getGenericSuperclass();
        }
        this.persistentClass = (Class<T>) ((ParameterizedType) t).getActualTypeArguments()[0];
    }

    public void setEntityListener(GenericEntityListener<T> entityListener) {
        this.entityListener = entityListener;
    }

    public void beginTxn() throws PersistenceException {
        em.getTransaction().begin();
    }

    public void commitTxn() throws PersistenceException {
        em.getTransaction().commit();
        List<Runnable> notifications = new ArrayList<>(pendingNotifications);
        pendingNotifications.clear();
        for (Runnable r : notifications) {
            try {
                r.run();
            } catch (RuntimeException e) {
                logger.error("Entity listener failed", e);
            }
        }
    }

    public void rollbackTxn() throws PersistenceException {
        pendingNotifications.clear();
        EntityTransaction txn = em.getTransaction();
        if (txn.isActive()) {
            txn.rollback();
        }
    }

    private void notifyListener(T t, Consumer<T> call) {
        if (entityListener != null) {
            pendingNotifications.add(() -> call.accept(t));
        }
    }

    public void create(T t) throws PersistenceException {
        em.persist(t);
        notifyListener(t, x -> entityListener.postCreate(x));
    }

    public T update(T t) throws PersistenceException {
        T dbt = em.merge(t);
        notifyListener(dbt, x -> entityListener.postUpdate(x));
        return dbt;
    }

    /** Deletes the entity with the given id, in its own transaction unless one is active */
    public void delete(long id) throws PersistenceException {
        boolean ownTxn = !em.getTransaction().isActive();
        if (ownTxn) {
            beginTxn();
        }
        try {
            T dbt = em.find(persistentClass, id);
            if (dbt != null) {
                em.remove(dbt);
                notifyListener(dbt, x -> entityListener.postRemove(x));
            }
            if (ownTxn) {
                commitTxn();
            }
        } catch (PersistenceException e) {
            if (ownTxn) {
                rollbackTxn();
            }
            throw e;
        }
    }

    public T find(long id) throws PersistenceException {
        return em.find(persistentClass, id);
    }

    public List<T> find(List<Long> ids) throws PersistenceException {
        if (ids == null || ids.isEmpty()) {
            return new ArrayList<>();
        }
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<T> cq = cb.createQuery(persistentClass);
        Root<T> r = cq.from(persistentClass);
        CriteriaBuilder.In<Long> in = cb.in(r.get("id"));
        for (Long l : ids) {
            in.value(l);
        }
        cq.select(r).where(in);
        return getResultList(cq);
    }

    public List<T> find(long startRow, int pageSize) throws PersistenceException {
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<T> cq = cb.createQuery(persistentClass);
        Root<T> r = cq.from(persistentClass);
        cq.select(r).orderBy(cb.asc(r.get("id")));
        return getResultList(cq, startRow, pageSize);
    }

    public long getCount() throws PersistenceException {
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<Long> cq = cb.createQuery(Long.class);
        cq.select(cb.count(cq.from(persistentClass)));
        return getLongResult(cq);
    }

    protected List<T> getResultList(CriteriaQuery<T> cq) throws PersistenceException {
        return em.createQuery(cq).getResultList();
    }

    protected List<T> getResultList(CriteriaQuery<T> cq, long startRow, int pageSize) throws PersistenceException {
        return em.createQuery(cq).setFirstResult((int) startRow).setMaxResults(pageSize).getResultList();
    }

    protected T getSingleResult(CriteriaQuery<T> cq) throws PersistenceException {
        return em.createQuery(cq).getSingleResult();
    }

    protected long getLongResult(CriteriaQuery<Long> cq) throws PersistenceException {
        Long l = em.createQuery(cq).getSingleResult();
        return l == null ? 0L : l.longValue();
    }
}
