/*
 * Command-line tool that creates or repairs a database described by an application properties
 * file, in local or remote mode. cliMain parses the options, checks the Log4j and properties
 * files, configures logging, loads the properties and dispatches on mode and action to one of six
 * create, update or repair methods. Concrete subclasses supply the persistence unit name and the
 * connection URI, user and password through four abstract accessors. The create and repair methods
 * check those four values, parse the URI with JdbcURI, test its host and port for the mode, and
 * then call the shared createDb or repairDb helper.
 */
package com.dorlatro.db;

import com.dorlatro.config.PersistentProperties;
import com.dorlatro.util.FileUtility;

import java.io.File;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Properties;

import javax.persistence.EntityManager;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Database creation and maintenance tool.
 */
public abstract class DBTool {
    
    /* Create logger.
     */
    private static Logger logger = 
            LoggerFactory.getLogger(DBTool.class);
    
    /* DB actions.
     */
    public static final String ACTION_CREATE = "create";
    /**
     * Action and mode values are matched case-sensitively, so "Create" or "LOCAL" is reported as
     * unsupported.
     */
    public static final String ACTION_UPDATE = "update";
    public static final String ACTION_REPAIR = "repair";
    
    /* CLI modes.
     */
    public static final String MODE_LOCAL = "local";
    public static final String MODE_REMOTE = "remote";
    
    /* Cmd line constants.
     */
    public static final String LOGCFG_DEFAULT = "etc/log4j2.xml";
    /**
     * Relative to the working directory; unlike the daemon, no runtime properties can replace
     * these defaults.
     */
    public static final String APPCFG_DEFAULT = "etc/app.properties";
    /**
     * With neither -mode nor -action the tool creates a remote DB.
     */
    public static final String MODE_DEFAULT = MODE_REMOTE;
    public static final String ACTION_DEFAULT = ACTION_CREATE;
    public static final String LOGCFG_OPTION = "logcfg";
    public static final String APPCFG_OPTION = "appcfg";
    public static final String MODE_OPTION = "mode";
    public static final String ACTION_OPTION = "action";
    
    /* Return PU name from the properties.
     */
    protected abstract String getPuName(Properties p);
    
    /* Return DB URI from the properties.
     */
    protected abstract String getDbUri(Properties p);
    
    /* Return DB user from the properties.
     */
    protected abstract String getDbUser(Properties p);
    
    /* Return DB password from the properties.
     */
    protected abstract String getDbPassword(Properties p);
    
    /* Database creation helper.
     */
    protected void createDb(String puName, URI dbUri, 
        String dbUser, String dbPassword) {
        // Every failure, from the factory or the entity manager, is logged and swallowed, so
        // cliMain still logs "Done" after a failed creation.
        try {
            /* Connect to the DB. Trigger creation.
             */
            GenericDBFactory f = new GenericDBFactory();
            GenericDB db = f.getDb(puName, dbUri, dbUser, dbPassword);
            try {
                // The entity manager is opened only to force a connection and is closed right
                // away; a null or closed manager is logged as a connection failure.
                EntityManager em = db.createEntityManager();
                if ((em == null) || (!em.isOpen())) {
                    logger.error("Cannot connect to the DB");
                }
                if (em != null) {
                    em.close();
                }
            } finally {
                // The finally block closes the DB whether or not an entity manager could be
                // created.
                db.close();
            }           
        } catch (Exception e) {
            logger.error("Cannot access the DB", e);
        }
    }
    
    /* Create a remote DB with JDBC access.
     */
    protected void createRemoteDb(Properties p) {
        // All four values are required; a null or empty one throws IllegalArgumentException, which
        // cliMain's Throwable handler logs as unexpected.
        String puName = getPuName(p);
        String dbUri;
        String dbUser;
        String dbPassword;
        if ((puName == null) || puName.isEmpty()) {
            throw new IllegalArgumentException(
                "Configuration does not specify PU name");
        }
        dbUri = getDbUri(p);
        if ((dbUri == null) || dbUri.isEmpty()) {
            throw new IllegalArgumentException(
                "Configuration does not specify DB URI");
        }
        dbUser = getDbUser(p);
        if ((dbUser == null) || dbUser.isEmpty()) {
            throw new IllegalArgumentException(
                "Configuration does not specify DB user");
        }
        dbPassword = getDbPassword(p);
        if ((dbPassword == null) || dbPassword.isEmpty()) {
            throw new IllegalArgumentException(
                "Configuration does not specify DB password");
        }
        try {
            /* Parse the URI
             */
            URI u = new URI(dbUri);
            JdbcURI ju = new JdbcURI(u);
            // Remote mode needs both a host and a port of zero or more from JdbcURI; otherwise the
            // error is logged and nothing is created.
            if ((ju.getHost() == null) || (ju.getPort() < 0)) {
                logger.error("Invalid remote JDBC URI: " + ju.toString());
                return;
            }
            logger.info("Using remote DB at: " +
                ju.getHost() + ":" + ju.getPort());
            /* Create the DB.
             */
            createDb(puName, u, dbUser, dbPassword);              
        } catch (URISyntaxException e) {
            // A URI syntax error is logged and the method returns normally.
            logger.error("Invalid JDBC URI: " + dbUri, e);
        }
    }
    
    /* Create a local embedded DB with JDBC access.
     */
    protected void createLocalDb(Properties p) {
        // Repeats the remote method's checks of the four required values; only the URI checks
        // differ.
        String puName = getPuName(p);
        String dbUri;
        String dbUser;
        String dbPassword;
        if ((puName == null) || puName.isEmpty()) {
            throw new IllegalArgumentException(
                "Configuration does not specify PU name");
        }
        dbUri = getDbUri(p);
        if ((dbUri == null) || dbUri.isEmpty()) {
            throw new IllegalArgumentException(
                "Configuration does not specify DB URI");
        }
        dbUser = getDbUser(p);
        if ((dbUser == null) || dbUser.isEmpty()) {
            throw new IllegalArgumentException(
                "Configuration does not specify DB user");
        }
        dbPassword = getDbPassword(p);
        if ((dbPassword == null) || dbPassword.isEmpty()) {
            throw new IllegalArgumentException(
                "Configuration does not specify DB password");
        }
        try {
            /* Parse the URI
             */
            URI u = new URI(dbUri);
            JdbcURI ju = new JdbcURI(u);
            // Local mode is the reverse of remote: a URI that yields any host is rejected, so only
            // host-less embedded URIs go on.
            if (ju.getHost() != null) {
                logger.error("Invalid local JDBC URI: " + ju.toString());
                return;
            }
            // The log shows the DB name alone when JdbcURI reports no directory, otherwise
            // directory/name.
            if (ju.getDbDir() == null) {
                logger.info("Using local DB: " + ju.getDbName());
            } else {
                logger.info("Using local DB: " + ju.getDbDir() + "/" + ju.getDbName());
            }
            /* Create the DB.
             */
            createDb(puName, u, dbUser, dbPassword);              
        } catch (URISyntaxException e) {
            logger.error("Invalid JDBC URI: " + dbUri, e);
        }
    }
    
    /* Update an existing remote DB with JDBC access, if needed. Not yet implemented.
     */
    protected void updateRemoteDb(Properties p) {
        
    }
    
    /* Update an existing local DB with JDBC access, if needed. Not yet implemented.
     */
    protected void updateLocalDb(Properties p) {
        
    }
    
    /* Repair an existing DB. Only local H2 is supported.
     */
    protected void repairDb(String puName, URI dbUri, 
        String dbUser, String dbPassword) {
        // Exceptions, including those from the rebuild, are logged and not rethrown; puName is not
        // used here.
        try {
             JdbcURI ju = new JdbcURI(dbUri);
             // Only the "h2" driver is handled, and only with no host; the URI's directory and
             // name and the given credentials go to the H2 rebuild helper.
             if ("h2".equals(ju.getDriver())) {
                 if (ju.getHost() != null) {
                     logger.error("Repair of a remote H2 DB is not supported, try local repair");
                     return;
                 }
                 HTwoDBUtility.rebuid(ju.getDbDir(), ju.getDbName(), dbUser, dbPassword);
                 return;
             }
             // Any other driver is logged as unsupported and nothing is changed.
             logger.error("Do not know how to repair DB type: " + ju.getDriver());
        } catch (Exception e) {
            logger.error("Cannot access the DB", e);
        }
    }
    
    /* Repair a remote DB with JDBC access.
     */
    protected void repairRemoteDb(Properties p) {
        // Same required-value checks as createRemoteDb, ending in repairDb instead of createDb.
        String puName = getPuName(p);
        String dbUri;
        String dbUser;
        String dbPassword;
        if ((puName == null) || puName.isEmpty()) {
            throw new IllegalArgumentException(
                "Configuration does not specify PU name");
        }
        dbUri = getDbUri(p);
        if ((dbUri == null) || dbUri.isEmpty()) {
            throw new IllegalArgumentException(
                "Configuration does not specify DB URI");
        }
        dbUser = getDbUser(p);
        if ((dbUser == null) || dbUser.isEmpty()) {
            throw new IllegalArgumentException(
                "Configuration does not specify DB user");
        }
        dbPassword = getDbPassword(p);
        if ((dbPassword == null) || dbPassword.isEmpty()) {
            throw new IllegalArgumentException(
                "Configuration does not specify DB password");
        }
        try {
            /* Parse the URI
             */
            URI u = new URI(dbUri);
            JdbcURI ju = new JdbcURI(u);
            // Host and port rules match createRemoteDb.
            if ((ju.getHost() == null) || (ju.getPort() < 0)) {
                logger.error("Invalid remote JDBC URI: " + ju.toString());
                return;
            }
            logger.info("Using remote DB at: " +
                ju.getHost() + ":" + ju.getPort());
            /* Repair the DB.
             */
            repairDb(puName, u, dbUser, dbPassword);               
        } catch (URISyntaxException e) {
            logger.error("Invalid JDBC URI: " + dbUri, e);
        }
    }
    
    /* Repair a local embedded DB with JDBC access.
     */
    protected void repairLocalDb(Properties p) {
        // Same checks as createLocalDb, ending in repairDb instead of createDb.
        String puName = getPuName(p);
        String dbUri;
        String dbUser;
        String dbPassword;
        if ((puName == null) || puName.isEmpty()) {
            throw new IllegalArgumentException(
                "Configuration does not specify PU name");
        }
        dbUri = getDbUri(p);
        if ((dbUri == null) || dbUri.isEmpty()) {
            throw new IllegalArgumentException(
                "Configuration does not specify DB URI");
        }
        dbUser = getDbUser(p);
        if ((dbUser == null) || dbUser.isEmpty()) {
            throw new IllegalArgumentException(
                "Configuration does not specify DB user");
        }
        dbPassword = getDbPassword(p);
        if ((dbPassword == null) || dbPassword.isEmpty()) {
            throw new IllegalArgumentException(
                "Configuration does not specify DB password");
        }
        try {
            /* Parse the URI
             */
            URI u = new URI(dbUri);
            JdbcURI ju = new JdbcURI(u);
            if (ju.getHost() != null) {
                logger.error("Invalid local JDBC URI: " + ju.toString());
                return;
            }
            if (ju.getDbDir() == null) {
                logger.info("Using local DB: " + ju.getDbName());
            } else {
                logger.info("Using local DB: " + ju.getDbDir() + "/" + ju.getDbName());
            }
            /* Repair the DB.
             */
            repairDb(puName, u, dbUser, dbPassword);              
        } catch (URISyntaxException e) {
            logger.error("Invalid JDBC URI: " + dbUri, e);
        }
    }
    
    /* Get command line options.
     */
    public Options getCmdLineOptions() {
        // -logcfg and -appcfg match the daemon's options; -mode and -action take one word each,
        // e.g. -mode local -action repair.
        Option logcfgOption = 
            Option.builder(LOGCFG_OPTION)
                  .hasArg()
                  .argName("properties file")
                  .desc("Log4j properties file")
                  .build();
        Option appcfgOption = 
            Option.builder(APPCFG_OPTION)
                  .hasArg()
                  .argName("properties file")
                  .desc("Application properties file")
                  .build();
        Option modeOption = 
            Option.builder(MODE_OPTION)
                  .hasArg()
                  .argName(MODE_LOCAL + "|" + MODE_REMOTE)
                  .desc("DB connection mode, one of: " + 
                      MODE_LOCAL + " or " + 
                      MODE_REMOTE)
                  .build();
        Option actionOption = 
            Option.builder(ACTION_OPTION)
                  .hasArg()
                  .argName(ACTION_CREATE + "|" + ACTION_UPDATE + "|" + ACTION_REPAIR)
                  .desc("Action to perform, one of: " + 
                      ACTION_CREATE + ", " + 
                      ACTION_UPDATE + " or " +
                      ACTION_REPAIR)
                  .build();
        Options o = new Options();
        o.addOption(logcfgOption);
        o.addOption(appcfgOption);
        o.addOption(modeOption);
        o.addOption(actionOption);
        return o;
    }
    
    /* Console mode main.
     */
    public void cliMain(String[] cmdLineArgs) {       
        /* Parse command line
         */
        String logPropertiesFileName;
        String appPropertiesFileName;
        String mode;
        String action;
        // Unlike the daemon, every setup error here ends the JVM with System.exit(-1), before
        // logging is configured.
        CommandLineParser cmdLineParser = new DefaultParser();
        CommandLine cmdLine = null;
        try {
            /* Parse command line, exits on error
             */
            cmdLine = cmdLineParser.parse(getCmdLineOptions(), cmdLineArgs);
        } catch (ParseException e) {
            System.out.println("Cannot parse command line arguments: " +
                e.getMessage());
            System.out.println("======");
            HelpFormatter hf = new HelpFormatter();
            hf.printUsage(new PrintWriter(System.out,true), 
                80, DBTool.class.getName(), getCmdLineOptions());
            // Because this exits, cmdLine is non-null from here on.
            System.exit(-1);
        }
        
        /* Check Log4j properties file.
         */
        logPropertiesFileName = LOGCFG_DEFAULT;
        // The command line overrides the built-in default directly.
        if (cmdLine.hasOption(LOGCFG_OPTION)) {
            logPropertiesFileName = 
                cmdLine.getOptionValue(LOGCFG_OPTION);
        }
        File f;
        f = new File(logPropertiesFileName);
        // File.exists follows symbolic links, so a link to a missing file fails this check.
        if (!f.exists()) {
            String msg = "Missing log4j properties file: " +
                logPropertiesFileName;
            System.out.println(msg);
            System.exit(-1);
        }
        System.out.println("Using log properties file: " +
            logPropertiesFileName);
        
        /* Check application properties file.
         */
        appPropertiesFileName = APPCFG_DEFAULT;
        if (cmdLine.hasOption(APPCFG_OPTION)) {
            appPropertiesFileName = 
                cmdLine.getOptionValue(APPCFG_OPTION);
        }
        f = new File(appPropertiesFileName);
        if (!f.exists()) {
            String msg = "Missing application properties file: " +
                appPropertiesFileName;
            System.out.println(msg);
            System.exit(-1);
        }
        System.out.println("Using application properties file: " +
            appPropertiesFileName);
        
        /* Check CLI mode.
         */
        mode = MODE_DEFAULT;
        // Mode and action are not checked here; an unknown value is reported only after logging
        // starts, in the dispatch below.
        if (cmdLine.hasOption(MODE_OPTION)) {
            mode = cmdLine.getOptionValue(MODE_OPTION);
        }
        
        /* Check CLI action.
         */
        action = ACTION_DEFAULT;
        if (cmdLine.hasOption(ACTION_OPTION)) {
            action = cmdLine.getOptionValue(ACTION_OPTION);
        }
        
        /* Init logging.
         */
        LoggerContext loggerContext = 
            (LoggerContext) LogManager.getContext(false);
        // Logging is configured only after the files are checked, so earlier messages go to
        // standard output; the log calls below use the chosen configuration.
        try {
            loggerContext.setConfigLocation(FileUtility.getUri(logPropertiesFileName));
        } catch (URISyntaxException e) {
            e.printStackTrace();
            System.exit(-1);
        }
        
        logger.info("START - DB Tool");
        logger.info("Log properties file: " +
            logPropertiesFileName);
        logger.info("Application properties file: " +
            appPropertiesFileName);
        logger.info("Mode: " + mode);
        logger.info("Action: " + action);
        
        /* Open the properties and run the action.
         */
        try {
            /* Open application configuration.
             */
            PersistentProperties p =
                new PersistentProperties(appPropertiesFileName);
            // PersistentProperties is passed as a Properties to the abstract accessors inside each
            // action method.
            logger.info("Application configuration: " +
                p.toString());
            
            // Dispatch example: -mode local -action repair reaches repairLocalDb, while -mode
            // remote with no -action reaches createRemoteDb.
            if (MODE_REMOTE.equals(mode)) {
                // compareTo(...) == 0 gives the same result as equals for the non-null action
                // string here.
                if (ACTION_CREATE.compareTo(action) == 0) {
                    logger.info("Creating remote DB ...");
                    createRemoteDb(p);
                    logger.info("Done");
                } else if (ACTION_UPDATE.equals(action)) {
                    logger.info("Updating remote DB ...");
                    updateRemoteDb(p);
                    logger.info("Done");
                } else if (ACTION_REPAIR.equals(action)) {
                    logger.info("Repairing remote DB ...");
                    repairRemoteDb(p);
                    logger.info("Done");
                } else {
                    logger.error("Unsupported action: " + action);
                }
            } else if (MODE_LOCAL.equals(mode)) {
                if (ACTION_CREATE.equals(action)) {
                    logger.info("Creating local DB ...");
                    createLocalDb(p);
                    logger.info("Done");
                } else if (ACTION_UPDATE.equals(action)) {
                    logger.info("Updating local DB ...");
                    updateLocalDb(p);
                    logger.info("Done");
                } else if (ACTION_REPAIR.equals(action)) {
                    logger.info("Repairing local DB ...");
                    repairLocalDb(p);
                    logger.info("Done");
                } else {
                    logger.error("Unsupported action: " + action);
                }
            } else {
                logger.error("Unsupported mode: " + mode);
            }
        } catch (Throwable e) {
            // Catching Throwable also covers the IllegalArgumentException from a missing value and
            // errors from the DB layer, so the END line and the Log4j shutdown below still run.
            logger.error("Unexpected", e);
        } 
        logger.info("END - DB Tool");
        // Shuts Log4j down so buffered appenders flush before the JVM exits.
        LogManager.shutdown();
    }
}
