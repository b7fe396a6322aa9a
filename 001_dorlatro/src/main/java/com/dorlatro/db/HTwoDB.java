/*
 * Opens an H2 database through OpenJPA. It builds a JDBC URL with MV_STORE=TRUE and optional cache
 * settings, fills the standard javax.persistence JDBC properties, and passes them to createEmf.
 * Before that, the file-based paths convert an old page-store file into the MV format with
 * HTwoDBUtility. Properties given to the constructor are merged last, so they override the
 * defaults built here. Cache size and soft LRU take effect only if they are set before open.
 */
package com.dorlatro.db;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HTwoDB extends GenericDB {
    private static Logger logger = LoggerFactory.getLogger(HTwoDB.class);

    public static final String DIR_H2_PROPERTY = "dir.h2";
    public static final String DIR_H2_DEFAULT = "./db";
    
    private Map<String, Object> emfProperties;
    /**
     * A value of zero or less leaves CACHE_SIZE out of the URL, so H2's own default applies.
     */
    private long cacheSize; // in KB
    private boolean softLruCache;

    /**
     * GenericDBFactory's anonymous subclasses override this to use the URI's directory. Otherwise
     * the dir.h2 system property applies, falling back to ./db.
     */
    protected String getDbDir() {
        return System.getProperty(DIR_H2_PROPERTY, DIR_H2_DEFAULT);
    }

    public HTwoDB(String persistanceUnitName) {
        this(persistanceUnitName, null);
    }

    public HTwoDB(String persistanceUnitName, Map<String, Object> emfProperties) {
        super(persistanceUnitName);
        this.emfProperties = emfProperties;
        
        cacheSize = 0; // default
        softLruCache = false;
    }

    /**
     * Sets the H2 cache size.
     * @param cacheSize In KB
     */
    public void setCacheSize(long cacheSize) {
        this.cacheSize = cacheSize;
    }
    
    public void setSoftLruCache(boolean softLruCache) {
        this.softLruCache = softLruCache;
    }
    
    @Override
    public void open(URI dbUri, String dbUser, String dbPassword) {
        // With cacheSize 1024 and soft LRU on, "jdbc:h2:mem:x" becomes
        // "jdbc:h2:mem:x;MV_STORE=TRUE;CACHE_SIZE=1024;CACHE_TYPE=SOFT_LRU".
        String h2Uri = dbUri.toString() + ";" + HTwoDBUtility.DB_URL_PARAMS;
        if (cacheSize > 0) {
            h2Uri += (";CACHE_SIZE=" + cacheSize);
        }
        if (softLruCache) {
            h2Uri += ";CACHE_TYPE=SOFT_LRU";
        }
        
        logger.info("DB URI: " + h2Uri);
        
        JdbcURI jdbcUri;
        try {
            // The URI is checked only after the URL has been built and logged. An invalid URI
            // becomes an IllegalArgumentException, which GenericDBFactory wraps in a DBException.
            jdbcUri = new JdbcURI(dbUri);
        } catch (URISyntaxException e) {
            logger.error("Invalid JDBC URI: " + dbUri, e);
            throw new IllegalArgumentException("Invalid JDBC URI: " + dbUri);
        }   
        if (!"h2".equals(jdbcUri.getDriver())) {
            throw new IllegalArgumentException("Not a H2 JDBC URI: " + dbUri);
        }
        
        // Only URIs from which JdbcURI extracts a directory are checked for an old page-store file
        // to convert.
        if ((jdbcUri.getDbDir() != null) && HTwoDBUtility.isPageStore(jdbcUri.getDbDir(), jdbcUri.getDbName())) {
                HTwoDBUtility.pageStoreToMVStore(
                    jdbcUri.getDbDir(), jdbcUri.getDbName(), dbUser, dbPassword
                );
        }

        Map<String, Object> pMap = new HashMap<>();
        pMap.put("javax.persistence.jdbc.driver", "org.h2.Driver");
        pMap.put("javax.persistence.jdbc.url", h2Uri);
        pMap.put("javax.persistence.jdbc.user", dbUser);
        pMap.put("javax.persistence.jdbc.password", dbPassword);
        pMap.put("openjpa.jdbc.DBDictionary", "com.dorlatro.db.HTwoDBDictionary");

        if (emfProperties != null) {
            // putAll runs after the defaults, so a caller's entry with the same key, such as
            // another DBDictionary, replaces the default.
            pMap.putAll(emfProperties);
        }
        
        if (jdbcUri.getHost() != null) {
            // For TCP connections
            System.setProperty("h2.socketConnectTimeout", "1000");
            System.setProperty("h2.socketConnectRetry", "5");
        }
        
        createEmf(pMap);
    }

    @Override
    public void open(String dbName, String dbUser, String dbPassword) {
        String dbDir = getDbDir();
        // Assuming system accepts both '/' and '\' as directory separator
        if (dbDir.contains("\\")) {
            // replaceAll takes a regex, and "\\\\" matches one backslash; "C:\data\db" becomes
            // "C:/data/db".
            dbDir = dbDir.replaceAll("\\\\", "/");
        }
        
        // With dbDir "./db" and dbName "app", this gives
        // "jdbc:h2:./db/app;TRACE_LEVEL_FILE=4;MV_STORE=TRUE" before any cache options.
        String h2Uri = "jdbc:h2:" + dbDir + "/" + dbName + ";TRACE_LEVEL_FILE=4;" + HTwoDBUtility.DB_URL_PARAMS;
        if (cacheSize > 0) {
            h2Uri += (";CACHE_SIZE=" + cacheSize);
        }
        if (softLruCache) {
            h2Uri += ";CACHE_TYPE=SOFT_LRU";
        }
        
        logger.info("DB URI: " + h2Uri);
        
        if (HTwoDBUtility.isPageStore(dbDir, dbName)) {
            HTwoDBUtility.pageStoreToMVStore(dbDir, dbName, dbUser, dbPassword);
        }
        
        Map<String, Object> pMap = new HashMap<>();
        pMap.put("javax.persistence.jdbc.driver", "org.h2.Driver");
        pMap.put("javax.persistence.jdbc.url", h2Uri);
        pMap.put("javax.persistence.jdbc.user", dbUser);
        pMap.put("javax.persistence.jdbc.password", dbPassword);
        pMap.put("openjpa.jdbc.DBDictionary", "com.dorlatro.db.HTwoDBDictionary");
        if (emfProperties != null) {
            pMap.putAll(emfProperties);
        }
        
        createEmf(pMap);
    }
    
    @Override
    public void open(String dbName, String dbUser, String dbPassword, String dbServer) {
        String dbUri = "jdbc:h2:tcp://" + dbServer + "/" + dbName;
        
        open(URI.create(dbUri), dbUser, dbPassword);
    }
}
