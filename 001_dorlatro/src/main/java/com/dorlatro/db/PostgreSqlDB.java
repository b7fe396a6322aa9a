package com.dorlatro.db;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Java Persistence API implementation for PostgreSQL database.
 */
public class PostgreSqlDB extends GenericDB {
	private static Logger logger = LoggerFactory.getLogger(PostgreSqlDB.class);
	
	private Map<String,Object> emfProperties;
	/**
	 * Get PostgreSqlDB class instance
	 * @param persistanceUnitName Persistence unit name as defined in persistence.xml file
	 */
	public PostgreSqlDB(String persistanceUnitName) {
		this(persistanceUnitName, null);		
	}
	/**
	 * Get PostgreSqlDb class instance
	 * @param persistanceUnitName Persistence unit name as defined in persistence.xml file
	 * @param emfProperties Map of persistence properties. All properties required to create 
	 * the persistence unit may be specified with map values, persistance.xml file, or a mixture.
	 */
	public PostgreSqlDB(String persistanceUnitName, Map<String,Object> emfProperties) {
		super(persistanceUnitName);
		this.emfProperties = emfProperties;
	}
	
	/**
	 * Open PostgreSqlDB database session and initialise JPA
	 * @param dbUri JDBC URI of database
	 *  Should have form jdbc:postgresql://host:port/db-name
	 * @param dbUser Database user name
	 * @param dbPassword Database password
	 */
	@Override
	public void open(URI dbUri, String dbUser, String dbPassword) {
		logger.info("DB URI: " + dbUri);

		JdbcURI jdbcUri;
		try {
			// Only parsed to check the driver name. The cause is logged but not attached to the
			// rethrown exception.
			jdbcUri = new JdbcURI(dbUri);
		} catch (URISyntaxException e) {
			logger.error("Invalid JDBC URI: " + dbUri, e);
			throw new IllegalArgumentException("Invalid JDBC URI: " + dbUri);
		}
		if (!"postgresql".equals(jdbcUri.getDriver())) {
			throw new IllegalArgumentException("Not a PostgreSQL JDBC URI: " + dbUri);
		}

		Map<String, Object> pMap = new HashMap<>();
		pMap.put("javax.persistence.jdbc.driver", "org.postgresql.Driver");
		// The URL is used exactly as given; no parameters are appended, unlike in the SQL Server
		// version.
		pMap.put("javax.persistence.jdbc.url", dbUri.toString()); 
		pMap.put("javax.persistence.jdbc.user", dbUser); 
		pMap.put("javax.persistence.jdbc.password", dbPassword); 
		if (emfProperties != null) {
			// Applied last, so these values override the driver, URL, user and password set above.
			pMap.putAll(emfProperties);
		}
		createEmf(pMap);
	}

	/** 
	 * Not supported for PostgreSQL.
	 *
	 * @param dbName Local database name
	 * @param dbUser Database user name
	 * @param dbPassword Database password
	 */
	@Override
	public void open(String dbName, String dbUser, String dbPassword) { 
		// Only server-based databases can be opened.
		throw new UnsupportedOperationException("Local DB not supported");
	} 
	
	/**
	 * 
	 * @param dbName Name of database
	 * @param user Database user name
	 * @param password Database password
	 * @param server Server name of PostgreSQL database
	 */
	@Override
	public void open(String dbName, String user, String password, String server) { 
		// The server may include a port, e.g. "host:5432". A name with characters illegal in a URI
		// makes URI.create throw IllegalArgumentException.
		String dbUri = "jdbc:postgresql://"+server+"/"+dbName;
		open(URI.create(dbUri), user, password);
	}
}
