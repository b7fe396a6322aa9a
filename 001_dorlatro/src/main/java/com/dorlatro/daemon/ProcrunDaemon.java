/*
 * Runs an application daemon either from a console or as a service managed by Apache Procrun,
 * handing the actual work to a DaemonController. Both entry points, cliMain and svcStart, first
 * call init, which parses the command line and resolves and checks the Log4j file, the log
 * directory and the application properties file. They then call start, which points Log4j at the
 * resolved file and initializes and starts the controller. Normal shutdown runs stop then destroy
 * on the controller; an init failure runs only destroy. The endLock monitor links the thread
 * blocked in an entry point with the thread doing shutdown, and stopRequested keeps a stop that
 * arrives before the wait from being missed.
 */
package com.dorlatro.daemon;

import com.dorlatro.config.RuntimeProperties;
import com.dorlatro.util.FileUtility;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.impl.Log4jContextFactory;
import org.apache.logging.log4j.core.util.DefaultShutdownCallbackRegistry;
import org.apache.logging.log4j.spi.LoggerContextFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Daemon built on Apache Procrun. 
 */
public class ProcrunDaemon {

    /* Create logger.
     */
    private static Logger logger = 
            LoggerFactory.getLogger(ProcrunDaemon.class);
        
    /* Cmd line constants.
     */
    private static final String LOGDIR_DEFAULT = "./log";
    /**
     * Relative defaults resolve against the JVM working directory; init falls back to them only
     * when neither the runtime properties nor the command line name a file.
     */
    public static final String LOGCFG_DEFAULT = "etc/log4j2.xml";
    public static final String APPCFG_DEFAULT = "etc/app.properties";
    /**
     * Option names are typed after a single dash, e.g. -logcfg etc/log4j2.xml; each takes exactly
     * one argument.
     */
    public static final String LOGCFG_OPTION = "logcfg";
    public static final String APPCFG_OPTION = "appcfg";

    /* Daemon controller.
     */
    private DaemonController daemonController;
    
    /* Lock used to signal shutdown.
     */
    private Object endLock;

    /* Set under endLock once the service stop call has run.
     */
    private boolean stopRequested;
    
    /* Log properties file.
     */
    private String logPropertiesFileName;
    
    /* Application properties file.
     */
    private String appPropertiesFileName;
    
    /* Get daemon controller.
     */
    protected DaemonController getDaemonController(
        DaemonContext daemonContext) {
        // Called from the constructor, so an override runs before a subclass's own field
        // initializers and should rely only on its argument.
        return new DaemonController(daemonContext);
    }

    /** Create.
     *  @param daemonContext Daemon context, required.
     */
    public ProcrunDaemon(DaemonContext daemonContext) {
        // Rejecting null keeps daemonController non-null for every later stop and destroy call,
        // including those made after a failed init.
        if (daemonContext == null) {
            throw new IllegalArgumentException("Specify a daemon context");
        }
        daemonController = getDaemonController(daemonContext);
        // One monitor is shared by the thread that waits in an entry point and the thread that
        // notifies on shutdown; replacing it later would break that pairing.
        endLock = new Object();
        // Both file names stay null until init succeeds, and start reads them, so start must only
        // follow a successful init.
        logPropertiesFileName = null;
        appPropertiesFileName = null;
    }    
    
    /* Get command line options.
     */
    public Options getCmdLineOptions() {
        // Each call builds a fresh Options set; on a parse error init calls this twice, once to
        // parse and once for the usage text.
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
                  .desc("Appliaction properties file")
                  .build();
        Options o = new Options();
        o.addOption(logcfgOption);
        o.addOption(appcfgOption);
        return o;
    }
    
    /* Console mode main.
     */
    public void cliMain(String[] cmdLineArgs) {       
        /* Init.
         */
        try {
            // Any init failure, such as a bad option or a missing file, is printed and followed by
            // destroy only, since the controller was never started.
            init(cmdLineArgs);
        } catch (Exception e) {
            e.printStackTrace();
            destroy();
            return;
        }
        
        /* Start and run until interrupted.
         */
        try {
            start();
            // Boolean.parseBoolean is true only for a case-insensitive "true", so an unset
            // property selects the shutdown-hook mode while a value such as "yes" or "1" selects
            // the Enter-key mode.
            boolean useShutdownHook = Boolean.parseBoolean(
                System.getProperty("service.shutdown.hook", "true"));
            if (useShutdownHook) {
                // Stopping Log4j's own shutdown callback registry keeps Log4j from shutting itself
                // down at JVM exit, so the hook below can still log during stop and destroy;
                // logging is shut down explicitly after the wait.
                LoggerContextFactory factory = LogManager.getFactory();
                if (factory instanceof Log4jContextFactory) {
                    Log4jContextFactory contextFactory = 
                        (Log4jContextFactory) factory;
                    ((DefaultShutdownCallbackRegistry) 
                        contextFactory.getShutdownCallbackRegistry()).stop();
                }
                logger.info("CLI MAIN - installing JVM shutdown trap ...");
                /* Install a JVM shutdown hook that stops and destroys the daemon
                 */
                Runtime.getRuntime().addShutdownHook(new Thread() {
                    @Override
                    public void run() {
                        synchronized (endLock) {
                            logger.debug("CLI MAIN - executing shutdown");
                            logger.info("CLI MAIN - about to STOP");
                            try {
                                // A failure in stop is printed but does not keep destroy from
                                // running.
                                ProcrunDaemon.this.stop();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                // Fixed 3000 ms pauses after stop and after destroy, as in the
                                // Enter-key branch, add six seconds to every console shutdown.
                                Thread.sleep(3000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            logger.info("CLI MAIN - about to DESTROY");
                            try {
                                ProcrunDaemon.this.destroy();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                Thread.sleep(3000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // Wakes the main thread blocked in endLock.wait below, which can only
                            // go on once this hook leaves its synchronized block.
                            endLock.notify();
                        }
                    }
                });
                /* Wait until the shutdown hook signals completion
                 */
                synchronized (endLock) {
                    // An interrupt logs a warning and the loop waits again; any normal return from
                    // wait ends the loop.
                    boolean isShutdown = false;
                    while(!isShutdown) {
                        try {
                            logger.info("CLI MAIN - waiting for shutdown trap ...");
                            endLock.wait();
                            isShutdown = true;
                        } catch (InterruptedException ie) {
                            logger.warn("CLI MAIN - interrupted", ie);
                        }
                    } 
                    // Runs under endLock after the hook has finished stop and destroy, completing
                    // the Log4j shutdown that was suppressed above.
                    LogManager.shutdown();                    
                }
            } else {
                try {
                    // Enter-key mode: the main thread itself performs shutdown, with no hook and
                    // no use of endLock.
                    System.out.println("\nCLI MAIN - Press <Enter> to continue...");
                    // System.in.read blocks until one byte arrives, so Enter or any other input
                    // ends the wait; at end of input it returns -1 at once and shutdown proceeds.
                    System.in.read();
                    logger.info("CLI MAIN - read <Enter>");
                } catch (IOException e){
                    logger.warn("CLI MAIN - interrupted", e);
                }
                /* Stop and destroy
                 */
                logger.info("CLI MAIN - about to STOP");
                try {
                    // Same stop, pause, destroy, pause order as the shutdown hook, each failure
                    // printed without skipping the next step.
                    stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                logger.info("CLI MAIN - about to DESTROY");
                try {
                    destroy();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            // Exceptions from start or from installing the hook are printed here.
            e.printStackTrace();
        }        
    }
    
    /** Service start call. 
     *  @param cmdLineArgs Command line args.
     */
    public void svcStart(String[] cmdLineArgs) {
        // Blocks the calling thread until svcStop runs on another thread; an init failure prints,
        // destroys and returns at once.
        try {
            /* Init.
             */
            init(cmdLineArgs);
        } catch (Exception e) {
            e.printStackTrace();
            destroy();
            return;
        }
        
        /* Start and run until interrupted.
         */
        try {
            start();
            synchronized (endLock) {
                // Starting from stopRequested rather than false means a svcStop that finished
                // before this thread took endLock is not missed: its notify had no waiter, and
                // only the flag records it.
                boolean isShutdown = stopRequested;
                while (!isShutdown) {
                    try {
                        logger.info("START - waiting for shutdown trap ...");
                        // wait releases endLock, which lets svcStop enter its synchronized block
                        // and notify; an interrupt logs and waits again.
                        endLock.wait();
                        isShutdown = true;
                        logger.info("START - received shutdown trap");
                    } catch(InterruptedException ie) {    
                        logger.warn("START - interrupted", ie);
                    }
                }
            }
        } catch (Exception e) {
            // If start or the wait throws, the full stop sequence runs here, which also sets
            // stopRequested.
            svcStop(cmdLineArgs);
        }
    }
    
    /** Service stop call.
     * @param cmdLineArgs Command line args.
     */
    public void svcStop(String[] cmdLineArgs) {
        // Stop and destroy run outside endLock, each failure printed without skipping the next;
        // only after both does the flag change and the waiting svcStart thread wake.
        try {
            stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
        synchronized (endLock) {
            // Set before notify and under the same lock, so a svcStart that has not yet begun
            // waiting sees it and returns without blocking.
            stopRequested = true;
            endLock.notify();
        }
    }

    /* Initialize logging and runtime properties.
     */
    private void init(String[] cmdLineArgs) throws Exception {
        /* Parse command line
         */
        CommandLineParser cmdLineParser = new DefaultParser();
        CommandLine cmdLine = null;
        try {
            /* Parse command line, throws on error
             */
            cmdLine = cmdLineParser.parse(getCmdLineOptions(), cmdLineArgs);
        } catch (ParseException e) {
            System.out.println("Cannot parse command line arguments: " +
                e.getMessage());
            System.out.println("======");
            HelpFormatter hf = new HelpFormatter();
            hf.printUsage(new PrintWriter(System.out,true), 
                80, getClass().getName(), getCmdLineOptions());
            // Rethrowing lets the caller run destroy and return instead of going on with defaults.
            throw e;
        }
        
        /* Open runtime configuration.
         */
        RuntimeProperties runtimeProperties = new RuntimeProperties();
        // init reports to standard output because Log4j is configured only later, in start.
        System.out.println("Runtime configuration: " + 
            runtimeProperties.toString());
        
        /* Check Log4j properties file.
         */
        logPropertiesFileName = 
            runtimeProperties.getProperty("cfg.log",
                ProcrunDaemon.LOGCFG_DEFAULT);
        // The Log4j file is chosen by precedence: -logcfg, then the cfg.log runtime property, then
        // LOGCFG_DEFAULT; with neither set it is etc/log4j2.xml.
        if (cmdLine.hasOption(ProcrunDaemon.LOGCFG_OPTION)) {
            logPropertiesFileName = 
                cmdLine.getOptionValue(ProcrunDaemon.LOGCFG_OPTION);
        }
        // NOFOLLOW_LINKS tests the path entry itself, so a symbolic link passes even when its
        // target is missing.
        if (!Files.exists(Paths.get(logPropertiesFileName), 
            LinkOption.NOFOLLOW_LINKS)) {
            String msg = "Missing log4j properties file: " +
                logPropertiesFileName;
            System.out.println(msg);
            System.out.println("======");
            throw new Exception(msg);
        }
        System.out.println("Using log properties file: " +
            logPropertiesFileName);
        
        /* Check Log4j log directory.
         */
        String logDirName = 
            runtimeProperties.getProperty("dir.log",
                ProcrunDaemon.LOGDIR_DEFAULT);
        // The log directory has no command line option; only the dir.log runtime property or ./log
        // sets it.
        if (!Files.exists(Paths.get(logDirName), 
            LinkOption.NOFOLLOW_LINKS)) {
            String msg = "Missing log directory: " +
                logDirName;
            System.out.println(msg);
            System.out.println("======");
            throw new Exception(msg);
        }
        System.out.println("Using log directory: " +
            logDirName);        
        
        /* Check application properties file.
         */
        appPropertiesFileName = 
            runtimeProperties.getProperty("cfg.app",
                ProcrunDaemon.APPCFG_DEFAULT);
        // Same precedence as the Log4j file: -appcfg, then cfg.app, then APPCFG_DEFAULT.
        if (cmdLine.hasOption(ProcrunDaemon.APPCFG_OPTION)) {
            appPropertiesFileName = 
                cmdLine.getOptionValue(ProcrunDaemon.APPCFG_OPTION);
        }
        if (!Files.exists(Paths.get(appPropertiesFileName), 
            LinkOption.NOFOLLOW_LINKS)) {
            String msg = "Missing application properties file: " +
                appPropertiesFileName;
            System.out.println(msg);
            System.out.println("======");
            throw new Exception(msg);
        }
        // The dir.log4j system property is set only after all three checks pass, so a failed init
        // leaves it untouched.
        System.out.println("Using application properties file: " +
            appPropertiesFileName);
        
        /* Expose the log directory to the Log4j configuration.
         */
        System.setProperty("dir.log4j", 
            logDirName);
    }
    
    /* Start.
     */
    private void start() throws Exception {       
        /* Initialize logging.
         */
        LoggerContext loggerContext = 
            (LoggerContext) LogManager.getContext(false);
        // Must follow init, which set logPropertiesFileName and the dir.log4j system property that
        // the configuration can refer to; setting the location makes the context reload from that
        // file.
        loggerContext.setConfigLocation(
            FileUtility.getUri(logPropertiesFileName));
        
        logger.info("START - Procrun daemon");
       
        /* Log some properties
         */
        logger.info("Using log4j properties file: " + logPropertiesFileName);
        logger.info("Log4J using directory: " + 
            System.getProperty("dir.log4j"));
        logger.info("Using app properties file: " + appPropertiesFileName);
        logger.info("Using java.version: " + System.getProperty("java.version"));
        logger.info("Using java.class.path: " + 
            System.getProperty("java.class.path"));
        logger.info("Using java.library.path: " + 
            System.getProperty("java.library.path"));
        
        /* Init and start the daemon.
         */
        daemonController.init(appPropertiesFileName);
        // The controller gets the application properties file in init before start; an exception
        // from either reaches the entry point's handler.
        daemonController.start();
    }

    /* Stop.
     */
    private void stop() {
        logger.info("STOP - Procrun daemon");
        // Reached from both console shutdown paths and from svcStop.
        daemonController.stop();
    } 
    
    /* Destroy.
     */
    private void destroy() {
        logger.info("DESTROY - Procrun daemon");
        // Also reached after a failed init, when the controller has been neither initialized nor
        // started.
        daemonController.destroy();
    }

}
