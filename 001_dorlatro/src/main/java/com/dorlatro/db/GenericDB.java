/*
 * Holds one JPA EntityManagerFactory for a named persistence unit and hands out EntityManagers
 * from it. Every manager not marked as an orphan is kept in a list, so close() can shut those
 * managers before it shuts the factory. Subclasses implement the three open variants and must call
 * createEmf for the database to count as open. Until then, and again after close(), isOpen is
 * false and getCache and createEntityManager return null.
 */
package com.dorlatro.db;

import java.net.URI;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.persistence.Cache;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class GenericDB {
    private static Logger logger = LoggerFactory.getLogger(GenericDB.class);
    
    protected String persistanceUnitName;
    protected EntityManagerFactory emf;
    /**
     * Holds the managers handed out without the orphan flag; close() closes the open ones and then
     * empties the list.
     */
    protected List<EntityManager> emList;
    
    /**
     * The passed map adds to or overrides the configuration of the unit named by
     * persistanceUnitName, which the constructor has already checked.
     */
    protected void createEmf(Map<String, Object> emfProperties) {
        emf = Persistence.createEntityManagerFactory(
                    persistanceUnitName, emfProperties
                );
    }
    
    public GenericDB(String persistanceUnitName) {
        // compareTo with "" returns 0 only for an empty string, so both null and "" are rejected
        // here.
        if (persistanceUnitName == null || "".compareTo(persistanceUnitName) == 0) {
            throw new IllegalArgumentException("Specify a persistance unit name");
        }
        
        this.persistanceUnitName = persistanceUnitName;
        
        emf = null;
        emList = new LinkedList<>();
    }

    /** Open db by JDBC URI */
    public abstract void open(URI dbUri, String dbUser, String dbPassword);
    
    /** Open local db */
    public abstract void open(String dbName, String dbUser, String dbPassword);
    
    /** Open remote db */
    public abstract void open(String dbName, String dbUser, String dbPassword, String dbServer);
    

    public void close() {
        logger.info("DB closing " + emList.size() + " Entity Managers");
        // A failure on one manager is logged and the loop continues, so the remaining managers and
        // the factory below are still closed.
        for (EntityManager em : emList) {
            try {
                if (em.isOpen()) {
                    em.close();
                }
            } catch (IllegalStateException e) {
                logger.error("Cannot close Entity Manager", e);
            }
        }
        emList.clear();
        
        if (emf != null) {
            emf.close();
        }
        // Clearing the reference makes isOpen false, so later calls return null instead of
        // reaching a closed factory.
        emf = null;
    }
    
    public boolean isOpen() {
        return (emf != null);
    }
    
    public EntityManagerFactory getEmf() {
        return emf;
    }

    public Cache getCache() {
        if (!isOpen()) {
            return null;
        }

        return emf.getCache();
    }

    public EntityManager createEntityManager() {
        return createEntityManager(false);
    }
    
    /**
     * Creates an Entity Manager
     * @param isOrphan  If an orphan, then is not tracked in the list and must be closed by the consumer
     */
    public EntityManager createEntityManager(boolean isOrphan) {
        if (!isOpen()) {
            return null;
        }

        try {
            EntityManager em = emf.createEntityManager();
            // Orphans are not added to the list, so close() never closes them.
            if (!isOrphan) {
                emList.add(em);
            }
            
            return em;
            
        } catch (IllegalStateException e) {
            logger.error("Cannot create Entity Manager", e);
            return null;
        } catch (Throwable t) {
            logger.error("Cannot create Entity Manager", t);
            return null;
        }
    }
}
