package com.dorlatro.appliance.ardb;

import com.dorlatro.db.DBException;
import com.dorlatro.db.GenericDB;
import com.dorlatro.db.GenericDBFactory;

import java.net.URI;

import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * The audit event database, opened by its JDBC URI on any of the 
 * databases {@link GenericDBFactory} supports. 
 *
 */
public class AuditDB {

	private static Logger logger = LoggerFactory.getLogger(AuditDB.class);

	/** Name of the audit event persistence unit */
	public static final String PU_NAME = "AuditDB";

	private GenericDB db;

	public AuditDB() {
		db = null;
	}

	/**
	 * Open the audit DB.
	 * @param dbUri       JDBC URI of the DB
	 * @param dbUser      DB user
	 * @param dbPassword  DB password
	 * @throws DBException if the DB cannot be opened
	 */
	public void open(String dbUri, String dbUser, String dbPassword) throws DBException {
		close();
		logger.info("Opening audit DB: " + dbUri);
		db = new GenericDBFactory().getDb(PU_NAME, URI.create(dbUri), dbUser, dbPassword);
	}

	public boolean isOpen() {
		return db != null && db.isOpen();
	}

	/**
	 * Creates an Entity Manager
	 * @param isOrphan  If an orphan, then it must be closed by the consumer
	 * @return the entity manager or <code>null</code> if the DB is not open
	 */
	public EntityManager createEntityManager(boolean isOrphan) {
		return isOpen() ? db.createEntityManager(isOrphan) : null;
	}

	public void close() {
		if (db != null) {
			db.close();
			db = null;
		}
	}
}
