package com.dorlatro.db;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Java Persistence API implementation for SQL Server database.
 */
public class SqlServerDB extends GenericDB {
	private static Logger logger = LoggerFactory.getLogger(SqlServerDB.class);
	/**
	 * SQL Server connection parameters appended to the JDBC URL
	 */
	public static String DB_URL_PARAMS = "selectMethod=cursor;sendStringParametersAsUnicode=false";
	
	private Map<String,Object> emfProperties;
	/**
	 * Get SqlServerDB class instance
	 * @param persistanceUnitName Persistence unit name as defined in persistence.xml file
	 */
	public SqlServerDB(String persistanceUnitName) {
		this(persistanceUnitName, null);		
	}
	/**
	 * Get SqlServerDb class instance
	 * @param persistanceUnitName Persistence unit name as defined in persistence.xml file
	 * @param emfProperties Map of persistence properties. All properties required to create 
	 * the persistence unit may be specified with map values, persistance.xml file, or a mixture.
	 */
	public SqlServerDB(String persistanceUnitName, Map<String,Object> emfProperties) {
		super(persistanceUnitName);
		this.emfProperties = emfProperties;
	}
	
	/**
	 * Open SqlServerDb database session and initialise JPA
	 * @param dbUri JDBC URI of database
	 *  Should have form jdbc:sqlserver://host:port;DatabaseName=db-name
	 * @param dbUser Database user name
	 * @param dbPassword Database password
	 */
	@Override
	public void open(URI dbUri, String dbUser, String dbPassword) {
		String ssUri = dbUri.toString() + ";" + DB_URL_PARAMS;
		logger.info("DB URI: " + ssUri);

		JdbcURI jdbcUri;
		try {
			// The check parses the URI as given, not the one with appended parameters, and looks
			// only at the driver name.
			jdbcUri = new JdbcURI(dbUri);
		} catch (URISyntaxException e) {
			logger.error("Invalid JDBC URI: " + dbUri, e);
			throw new IllegalArgumentException("Invalid JDBC URI: " + dbUri);
		}
		if (!"sqlserver".equals(jdbcUri.getDriver())) {
			throw new IllegalArgumentException("Not an SQL Server JDBC URI: " + dbUri);
		}

		Map<String, Object> pMap = new HashMap<>();
		pMap.put("javax.persistence.jdbc.driver", "com.microsoft.sqlserver.jdbc.SQLServerDriver");
		pMap.put("javax.persistence.jdbc.url", ssUri); 
		pMap.put("javax.persistence.jdbc.user", dbUser); 
		pMap.put("javax.persistence.jdbc.password", dbPassword); 
		if (emfProperties != null) {
			// Applied last, so these values override the driver, URL, user and password set above.
			pMap.putAll(emfProperties);
		}
		createEmf(pMap);
	}

	/** 
	 * Not supported for SQL Server.
	 *
	 * @param dbName Local database name
	 * @param user Database user name
	 * @param password Database password
	 */
	@Override
	public void open(String dbName, String user, String password) { 
		// Only server-based databases can be opened.
		throw new UnsupportedOperationException("Local DB not supported");
	} 
	
	/**
	 * 
	 * @param dbName Name of database
	 * @param user Database user name
	 * @param password Database password
	 * @param server Server name (e.g. localhost or host\sqlexpress)
	 */
	@Override
	public void open(String dbName, String user, String password, String server) { 
		// The database name goes in a DatabaseName parameter rather than the path; the server may
		// carry a port, e.g. "host:1433".
		String dbUri = "jdbc:sqlserver://"+server+";DatabaseName="+dbName;
		open(URI.create(dbUri), user, password);
	}
}
