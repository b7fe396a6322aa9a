/*
 * Picks a GenericDB subclass from the driver part of a JDBC URI and returns it already opened.
 * getDb parses the URI with JdbcURI and dispatches on the driver name to one private builder per
 * database kind. Each builder assembles OpenJPA properties, such as connection pool settings for
 * server connections and a DBDictionary class for some drivers. It then constructs the subclass
 * and calls one of its open methods. Every builder rethrows a DBException unchanged and wraps any
 * other exception in a new DBException, so callers deal with one checked exception type.
 */
package com.dorlatro.db;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

public class GenericDBFactory {

    /**
     * The path depends on whether the URI names a host. Without a host, an in-memory URI is opened
     * as given, and a file database is opened by name, in the URI's directory if it has one. With
     * a host, the URI is opened as given, together with pool settings.
     */
    private GenericDB getHTwoDb(
            String puName, URI dbUri, String dbUser, String dbPassword
        ) 
        throws DBException {
        
        try {
            JdbcURI ju = new JdbcURI(dbUri);
            
            GenericDB db = null;
            if (ju.getHost() == null) {
                // A "mem" transport is opened by its full URI, so it skips the name-based open and
                // its directory lookup and store conversion.
                if ("mem".equals(ju.getTransport())) {
                    db = new HTwoDB(puName);
                    db.open(dbUri, dbUser, dbPassword);
                } else {
                    if (ju.getDbDir() != null) {
                        final String dbDir = ju.getDbDir();
                        // The anonymous subclass overrides getDbDir, so the name-based open builds
                        // the file path from the URI's directory instead of the system property or
                        // the default.
                        db = new HTwoDB(
                                    puName
                                ) {
                                @Override
                                protected String getDbDir(){
                                    return dbDir;
                                }
                        };
                    } else {
                        db = new HTwoDB(puName);
                    }
                    // Opened by database name, not by URI, so HTwoDB builds the file URL itself
                    // from getDbDir.
                    db.open(ju.getDbName(), dbUser, dbPassword);
                }
            } else {
                
                Map<String, Object> emfProperties = new HashMap<>();
                // Pool settings are added only for host-based connections; the local branches
                // construct HTwoDB with no extra properties.
                emfProperties.put(
                        "openjpa.ConnectionProperties", 
                        "initialSize=2, maxActive=10, maxIdle=5, minIdle=2, maxWait=60000");
                
                db = new HTwoDB(puName, emfProperties);
                db.open(dbUri, dbUser, dbPassword);
            }
            
            return db;
            
        } catch (Exception e) {
            // A DBException raised inside the try is rethrown unchanged, so it is not wrapped a
            // second time; anything else gets the H2-specific message.
            if (e instanceof DBException) {
                DBException de = (DBException)e;
                throw de;
            }
            throw new DBException("Cannot create a H2 DB", e);
        }
    }
    
    private GenericDB getDerbyDb(
            String puName, URI dbUri, String dbUser, String dbPassword
        ) 
        throws DBException {
        
        try {
            Map<String, Object> emfProperties = new HashMap<>();
            // The dictionary property goes into the map before the branch, so it applies to both
            // local and host-based Derby databases. The pool settings are added only in the host
            // branch.
            emfProperties.put("openjpa.jdbc.DBDictionary", "com.dorlatro.db.DerbyDBDictionary");                
            
            JdbcURI ju = new JdbcURI(dbUri);
            
            GenericDB db = null;
            if (ju.getHost() == null) {
                if (ju.getDbDir() != null) {
                    final String dbDir = ju.getDbDir();
                    // Same getDbDir override as in the H2 builder, so the local Derby database is
                    // looked up in the directory taken from the URI.
                    db = new DerbyDB(
                                        puName
                                        , 
                                        emfProperties
                                    ) {
                                        @Override
                                        protected String getDbDir(){
                                            return dbDir;
                                        }
                            };
                } else {
                    db = new DerbyDB(puName, emfProperties);
                }
                db.open(ju.getDbName(), dbUser, dbPassword);
            } else {
                
                emfProperties.put(
                        "openjpa.ConnectionProperties", 
                        "initialSize=2, maxActive=10, maxIdle=5, minIdle=2, maxWait=60000");
                
                // Host-based URIs use the URI form of open, with the pool settings now added to
                // the same map.
                db = new DerbyDB(puName, emfProperties);
                db.open(dbUri, dbUser, dbPassword);
            }
            
            return db;
            
        } catch (Exception e) {
            if (e instanceof DBException) {
                DBException de = (DBException)e;
                throw de;
            }
            throw new DBException("Cannot create a Derby DB", e);
        }
    }
    
    /**
     * This driver has no local branch: the URI is always opened as given, with pool settings and
     * no dictionary override.
     */
    private GenericDB getPostgreSqlDb(
            String puName, URI dbUri, String dbUser, String dbPassword
        ) 
        throws DBException {
        
        try {
            Map<String, Object> emfProperties = new HashMap<>();
            emfProperties.put(
                    "openjpa.ConnectionProperties", 
                    "initialSize=2, maxActive=10, maxIdle=5, minIdle=2, maxWait=60000");
        
            GenericDB db = null;
            db = new PostgreSqlDB(puName, emfProperties);
            db.open(dbUri, dbUser, dbPassword);
            
            return db;
            
        } catch (Exception e) {
            if (e instanceof DBException) {
                DBException de = (DBException)e;
                throw de;
            }
            throw new DBException("Cannot create a Postges DB", e);
        }
    }
    
    /**
     * Combines pool settings with a custom dictionary class and always opens by URI.
     */
    private GenericDB getSqlServerDb(
            String puName, URI dbUri, String dbUser, String dbPassword
        ) 
        throws DBException {
        
        try {
            Map<String, Object> emfProperties = new HashMap<>();
            emfProperties.put(
                    "openjpa.ConnectionProperties", 
                    "initialSize=2, maxActive=10, maxIdle=5, minIdle=2, maxWait=60000");
            emfProperties.put("openjpa.jdbc.DBDictionary", "com.dorlatro.db.SqlServerDBDictionary");                
        
            GenericDB db = null;
            db = new SqlServerDB(puName, emfProperties);
            db.open(dbUri, dbUser, dbPassword);
            
            return db;
            
        } catch (Exception e) {
            if (e instanceof DBException) {
                DBException de = (DBException)e;
                throw de;
            }
            throw new DBException("Cannot create a SQL Server DB", e);
        }
    }
    
    /**
     * Serves both the "mariadb" and "mysql" driver names. It passes pool settings and a custom
     * dictionary class, then opens by URI.
     */
    private GenericDB getMariaDb(
            String puName, URI dbUri, String dbUser, String dbPassword
        ) 
        throws DBException {
        
        try {
            Map<String, Object> emfProperties = new HashMap<>();
            emfProperties.put(
                    "openjpa.ConnectionProperties", 
                    "initialSize=2, maxActive=10, maxIdle=5, minIdle=2, maxWait=60000");
            emfProperties.put("openjpa.jdbc.DBDictionary", "com.dorlatro.db.MariaDbDictionary");                
        
            GenericDB db = null;
            db = new MariaDB(puName, emfProperties);
            db.open(dbUri, dbUser, dbPassword);
            
            return db;
            
        } catch (Exception e) {
            if (e instanceof DBException) {
                DBException de = (DBException)e;
                throw de;
            }
            throw new DBException("Cannot create a Maria DB", e);
        }
    }
    
    /**
     * The URI is parsed here only to choose a builder, and each builder parses it again. Matching
     * uses equals, so it is exact and case-sensitive; a driver name such as "H2" reaches the
     * unsupported branch. A URISyntaxException from parsing becomes a DBException that carries the
     * URI, while DBExceptions from the builders pass through unchanged.
     */
    public GenericDB getDb(String puName, URI dbUri, String dbUser, String dbPassword) 
        throws DBException {
        
        try {
            
            JdbcURI ju = new JdbcURI(dbUri);
            if ("h2".equals(ju.getDriver())) {
                return getHTwoDb(puName, dbUri, dbUser, dbPassword);
                
            } else if ("derby".equals(ju.getDriver())) {
                return getDerbyDb(puName, dbUri, dbUser, dbPassword);
                
            } else if ("postgresql".equals(ju.getDriver())) {
                return getPostgreSqlDb(puName, dbUri, dbUser, dbPassword);
                 
            } else if ("sqlserver".equals(ju.getDriver())) {
                return getSqlServerDb(puName, dbUri, dbUser, dbPassword);
                
            } else if ("mariadb".equals(ju.getDriver())) {
                return getMariaDb(puName, dbUri, dbUser, dbPassword);
                
            } else if ("mysql".equals(ju.getDriver())) { // Treated the same as mariadb
                return getMariaDb(puName, dbUri, dbUser, dbPassword);
                
            } else {
                // Reached by any driver name not matched above, including null.
                throw new DBException("Unsupported DB type");
            }
            
        } catch (URISyntaxException e) {
            throw new DBException("Invalid JDBC URI: " + dbUri, e);
        }
    }    
}
