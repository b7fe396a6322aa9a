package com.dorlatro.db;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Java Persistence API implementation for Apache Derby: embedded databases in a directory
 * (created when missing) or a Derby network server.
 */
public class DerbyDB extends GenericDB {
    private static Logger logger = LoggerFactory.getLogger(DerbyDB.class);

    public static final String DIR_DERBY_PROPERTY = "dir.derby";
    public static final String DIR_DERBY_DEFAULT = "./db";

    private Map<String, Object> emfProperties;

    protected String getDbDir() {
        return System.getProperty(DIR_DERBY_PROPERTY, DIR_DERBY_DEFAULT);
    }

    public DerbyDB(String persistanceUnitName, Map<String, Object> emfProperties) {
        super(persistanceUnitName);
        this.emfProperties = emfProperties;
    }

    private void openUrl(String derbyUri, String driver, String dbUser, String dbPassword) {
        logger.info("DB URI: " + derbyUri);

        Map<String, Object> pMap = new HashMap<>();
        pMap.put("javax.persistence.jdbc.driver", driver);
        pMap.put("javax.persistence.jdbc.url", derbyUri);
        pMap.put("javax.persistence.jdbc.user", dbUser);
        pMap.put("javax.persistence.jdbc.password", dbPassword);
        if (emfProperties != null) {
            pMap.putAll(emfProperties);
        }
        createEmf(pMap);
    }

    /**
     * Open by JDBC URI: jdbc:derby:path or jdbc:derby://host:port/db-name
     */
    @Override
    public void open(URI dbUri, String dbUser, String dbPassword) {
        JdbcURI jdbcUri;
        try {
            jdbcUri = new JdbcURI(dbUri);
        } catch (URISyntaxException e) {
            logger.error("Invalid JDBC URI: " + dbUri, e);
            throw new IllegalArgumentException("Invalid JDBC URI: " + dbUri);
        }
        if (!"derby".equals(jdbcUri.getDriver())) {
            throw new IllegalArgumentException("Not a Derby JDBC URI: " + dbUri);
        }
        String driver = jdbcUri.getHost() != null
                ? "org.apache.derby.jdbc.ClientDriver" : "org.apache.derby.jdbc.EmbeddedDriver";
        String derbyUri = dbUri.toString();
        if (jdbcUri.getHost() == null && !derbyUri.contains(";create=")) {
            derbyUri += ";create=true";
        }
        openUrl(derbyUri, driver, dbUser, dbPassword);
    }

    /** Open (creating when missing) an embedded database in the DB directory */
    @Override
    public void open(String dbName, String dbUser, String dbPassword) {
        String dbDir = getDbDir();
        if (dbDir.contains("\\")) {
            dbDir = dbDir.replaceAll("\\\\", "/");
        }
        openUrl("jdbc:derby:" + dbDir + "/" + dbName + ";create=true",
                "org.apache.derby.jdbc.EmbeddedDriver", dbUser, dbPassword);
    }

    /** Open a database of a Derby network server (host[:port]) */
    @Override
    public void open(String dbName, String dbUser, String dbPassword, String dbServer) {
        open(URI.create("jdbc:derby://" + dbServer + "/" + dbName), dbUser, dbPassword);
    }
}
