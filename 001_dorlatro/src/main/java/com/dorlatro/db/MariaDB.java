package com.dorlatro.db;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Java Persistence API implementation for MariaDB database.
 */
public class MariaDB extends GenericDB {
	private static Logger logger = LoggerFactory.getLogger(MariaDB.class);
	
	private Map<String,Object> emfProperties;
	/**
	 * Get MariaDB class instance
	 * @param persistanceUnitName Persistence unit name as defined in persistence.xml file
	 */
	public MariaDB(String persistanceUnitName) {
		this(persistanceUnitName, null);		
	}
	/**
	 * Get MariaDB class instance
	 * @param persistanceUnitName Persistence unit name as defined in persistence.xml file
	 * @param emfProperties Map of persistence properties. All properties required to create 
	 * the persistence unit may be specified with map values, persistance.xml file, or a mixture.
	 */
	public MariaDB(String persistanceUnitName, Map<String,Object> emfProperties) {
		super(persistanceUnitName);
		this.emfProperties = emfProperties;
	}
	
	/**
	 * Open MariaDB database session and initialise JPA
	 * @param dbUri JDBC URI of database (driver mariadb or mysql)
	 * @param dbUser Database user name
	 * @param dbPassword Database password
	 */
	@Override
	public void open(URI dbUri, String dbUser, String dbPassword) {
		String ssUri = dbUri.toString();
		logger.info("DB URI: " + ssUri);

		JdbcURI jdbcUri;
		try {
			jdbcUri = new JdbcURI(dbUri);
		} catch (URISyntaxException e) {
			logger.error("Invalid JDBC URI: " + dbUri, e);
			throw new IllegalArgumentException("Invalid JDBC URI: " + dbUri);
		}
		// Both driver names are accepted, but the driver class is always the MariaDB one.
		if (!("mariadb".equals(jdbcUri.getDriver()) || "mysql".equals(jdbcUri.getDriver()))) {
			throw new IllegalArgumentException("Not a MariaDB JDBC URI: " + dbUri);
		}

		Map<String, Object> pMap = new HashMap<>();
		pMap.put("javax.persistence.jdbc.driver", "org.mariadb.jdbc.Driver");
		// The URL is passed on exactly as given; the parse above only checks the driver name.
		pMap.put("javax.persistence.jdbc.url", ssUri); 
		pMap.put("javax.persistence.jdbc.user", dbUser); 
		pMap.put("javax.persistence.jdbc.password", dbPassword); 
		if (emfProperties != null) {
			// Added last, so these entries override the driver, URL, user and password set above.
			pMap.putAll(emfProperties);
		}
		createEmf(pMap);
	}

	/** 
	 * Not supported for MariaDB.
	 */
	@Override
	public void open(String dbName, String user, String password) { 
		// Only server-based databases can be opened.
		throw new UnsupportedOperationException("Local DB not supported");
	} 
	

	@Override
	public void open(String dbName, String user, String password, String server) { 
		// The server may carry a port, e.g. "host:3306". URI.create throws
		// IllegalArgumentException if either name holds characters illegal in a URI.
		String dbUri = "jdbc:mariadb://"+server+"/"+dbName;
		open(URI.create(dbUri), user, password);
	}
}
