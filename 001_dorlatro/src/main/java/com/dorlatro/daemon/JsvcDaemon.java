/*
 * Runs a DaemonContext as a service under commons-daemon's jsvc, or in-process through cliMain,
 * and exposes start, stop and isRunning as a JMX MXBean. init parses the command line, checks that
 * the log and application configuration files exist, starts the JMX connector server and registers
 * this object. start then applies the log configuration and drives the DaemonController through
 * its init and start, which is where the activation license is checked. start, stop and isRunning
 * share jmxLock, so calls from jsvc, cliMain and JMX do not interleave. destroy undoes the JMX
 * registration and stops the connector.
 */
package com.dorlatro.daemon;

import com.dorlatro.api.rmm.jmx.DaemonControlMXBean;
import com.dorlatro.api.rmm.jmx.RmmJmxUtility;
import com.dorlatro.jmx.AnnotatedStandardMXBean;
import com.dorlatro.jmx.JMXAgent;
import com.dorlatro.util.FileUtility;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXServiceURL;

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

/**
 * Implements the JSVC specific daemon http://commons.apache.org/proper/commons-daemon/.
 * A <i>Java</i> application proxy for the initialise, start, stop and destroy service control.
 * Both 'config' files are given to this class on daemon 'init()' - Application properties and Logging properties.<br>
 * Also, provides a command-line test entry to allow for immediate debugging of the daemon status and/or functionality.
 * <P>
 * The daemon is also exposed for control via JMX.
 *
 */
public class JsvcDaemon implements DaemonControlMXBean {

  // for logging
  private static Logger logger = LoggerFactory.getLogger(JsvcDaemon.class);

  // command line properties
  public static final String LOGCFG_DEFAULT = "etc/log4j2.xml";
  /**
   * Default paths are relative, so they resolve against the process working directory.
   */
  public static final String APPCFG_DEFAULT = "etc/app.properties";
  /**
   * Default JMX URL: an RMI connector on the loopback address, port 9998, with its RMI registry on
   * port 1099.
   */
  public static final String JMXURL_DEFAULT = "service:jmx:rmi://127.0.0.1:9998/jndi/rmi://127.0.0.1:1099/jmxrmi";
  /**
   * Option names as typed on the command line with a single dash, e.g. -appcfg etc/app.properties.
   */
  public static final String LOGCFG_OPTION = "logcfg";
  public static final String APPCFG_OPTION = "appcfg";
  public static final String JMXURL_OPTION = "jmxurl";

  /**
   * Define command line option parser.<br>
   * The options are declared by over-riding this method.
   * 
   * @return command line options for the Jsvc daemon.
   */
  public Options getCmdLineOptions() {
  	// Application configuration
    Option appcfgOption = Option.builder(APPCFG_OPTION)
              .hasArg()
              .argName("properties file")
              .desc("Application properties file")
              .build();
    
    // Log configuration
    Option logcfgOption = Option.builder(LOGCFG_OPTION)
              .hasArg()
              .argName("properties file")
              .desc("Log4j properties file")
              .build();
    
    // JMX controller
    Option jmxurlOption = Option.builder(JMXURL_OPTION)
              .hasArg()
              .argName("jmx url")
              .desc("JMX service URL")
              .build();

    // Each call builds a fresh Options set; on a parse error init calls this twice, once to parse
    // and once to print usage.
    Options o = new Options();
    o.addOption(logcfgOption);
    o.addOption(appcfgOption);
    o.addOption(jmxurlOption);
    return o;
  }

  /**
   * Runs the whole lifecycle in-process for testing: init, start, then wait for a JVM shutdown or
   * the Enter key, then stop and destroy with pauses between.
   */
  public void cliMain(String[] cmdLineArgs) {
    try {
      init(cmdLineArgs);
    } catch (Exception e) {
      e.printStackTrace();
      // Unregisters the MBean and stops the connector if init got that far before failing.
      destroy();
      return;
    }
    try {
      start();

      // normal shutdown via java.lang.Runtime.getRuntime().addShutdownHook()
      boolean useShutdownHook=Boolean.parseBoolean(
          System.getProperty("service.shutdown.hook","true"));
      
      // service.shutdown.hook defaults to true; set it to false to end the run by pressing Enter
      // instead of sending a JVM shutdown signal.
      if (useShutdownHook) {
      	// stop log4j's own shutdown hook so logging stays available during our shutdown
      	LoggerContextFactory factory=LogManager.getFactory();
      	// Only done for Log4j's own context factory; with any other factory, log4j's hook is left
      	// in place.
      	if (factory instanceof Log4jContextFactory) {
          Log4jContextFactory contextFactory=(Log4jContextFactory)factory;
          ((DefaultShutdownCallbackRegistry)(contextFactory.getShutdownCallbackRegistry())).stop();
      	}
      	
      	logger.info("CLI MAIN - installing JVM shutdown trap ...");
        // Monitor shared with the hook thread, which holds it for the whole stop/destroy sequence
        // and notifies at the end, so this thread resumes only after destroy has finished.
        Object endLock=new Object();
        Runtime.getRuntime().addShutdownHook(new Thread() {
          @Override
          public void run() {
            synchronized(endLock) {
              logger.debug("CLI MAIN - executing shutdown");
              logger.info("CLI MAIN - about to STOP");
              try {
                // Calls this class's stop, which stops and destroys the DaemonController; the
                // destroy below then releases the JMX side.
                JsvcDaemon.this.stop();
              } catch (Exception e) {
                e.printStackTrace();
              }
              // give the stop() time to complete
              try {
                // DaemonController.stop does not wait for the application to end, so a fixed 3 s
                // pause gives it time before resources are released.
                Thread.sleep(3000);
              } catch (InterruptedException e) {
                e.printStackTrace();
              }
              logger.info("CLI MAIN - about to DESTROY");
              try {
                JsvcDaemon.this.destroy();
              } catch (Exception e) {
                e.printStackTrace();
              }
              try {
                Thread.sleep(3000);
              } catch (InterruptedException e) {
                e.printStackTrace();
              }
              endLock.notify();
            }
          }
        });
        synchronized(endLock) {
          boolean isShutdown=false;
          // A return from wait ends the loop, while an interrupt only logs and waits again.
          while (!isShutdown) {
            try {
              logger.info("CLI MAIN - waiting for shutdown trap ...");
              endLock.wait();
              isShutdown=true;
            } catch (InterruptedException ie) {
              logger.warn("CLI MAIN - interrupted",ie);
            }
          }
          
          // Logging is shut down explicitly because log4j's own shutdown hook was stopped above.
          LogManager.shutdown();
        }
      
      } else {
        // Press <Enter> to exit this test
        try {
          System.out.println("\nCLI MAIN - Press <Enter> to continue...");
          // Blocks until a byte arrives on standard input, normally from the Enter key.
          System.in.read();
          logger.info("CLI MAIN - read <Enter>");
        } catch (IOException e) {
          logger.warn("CLI MAIN - interrupted",e);
        }
 
        // Same stop, pause, destroy, pause sequence as the shutdown hook, run on this thread.
        logger.info("CLI MAIN - about to STOP");
        try {
          stop();
        } catch (Exception e) {
          e.printStackTrace();
        }
        // give the stop() time to complete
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
      e.printStackTrace();
    }
  }

  /**
   * Created in the constructor; its init is deferred to start, not done in init.
   */
  private DaemonController daemonController;

  /**
   * Overridable factory called from the constructor, so an override runs before the subclass's own
   * field initialisers.
   */
  protected DaemonController getDaemonController(DaemonContext daemonContext) {
    return new DaemonController(daemonContext);
  }

  public JsvcDaemon(DaemonContext daemonContext) {
    if (daemonContext == null) throw new IllegalArgumentException("Specify a daemon context");
    daemonController = getDaemonController(daemonContext);
    // The remaining fields are filled by init; destroy checks jmxDaemonObjectName for null so it
    // can run after an init that failed early.
    jmxLock = new Object();
    isRunning = false;
    logPropertiesFileName = null;
    appPropertiesFileName = null;
    jmxServiceURL = null;
    jmxDaemonObjectName = null;
  }

  /**
   * Guards isRunning and serialises start, stop and isRunning, whether the call comes from jsvc,
   * cliMain or JMX.
   */
  private Object jmxLock;
  private boolean isRunning;

  /**
   * Initialise the daemon.
   * <P>
   * Must be called before start()
   * <P>
   * The following conditions cause the init to fail:
   * <ul>
   * <li>the command line parser fails
   * <li>the logging/application configuration files do not exist
   * <li>the JMX service URL is malformed or the JMX connector server fails to start
   * </ul>
   */
  public void init(String[] cmdLineArgs) throws Exception {

    // parse command line
    CommandLineParser cmdLineParser = new DefaultParser();
    CommandLine cmdLine = null;

    try {
      // A ParseException prints usage to standard output and is rethrown, so init fails before any
      // file or JMX work.
      cmdLine = cmdLineParser.parse(getCmdLineOptions(), cmdLineArgs);
    } catch (ParseException e) {
      System.out.println("Cannot parse command line arguments: " + e.getMessage());
      System.out.println("======");
      HelpFormatter hf = new HelpFormatter();
      hf.printUsage(new PrintWriter(System.out, true), 80, getClass().getName(), getCmdLineOptions());
      throw e;
    }

    // Application parameter LOGCFG_OPTION
    logPropertiesFileName = LOGCFG_DEFAULT;
    // Falls back to LOGCFG_DEFAULT when -logcfg is absent; the file must exist either way.
    if (cmdLine.hasOption(LOGCFG_OPTION)) logPropertiesFileName = cmdLine.getOptionValue(LOGCFG_OPTION);

    File f = new File(logPropertiesFileName);
    if (!f.exists()) {
      String msg = "Missing log4j properties file: " + logPropertiesFileName;
      // Messages go to standard output because log4j is not configured from this file until start.
      System.out.println(msg);
      throw new Exception(msg);
    }
    System.out.println("Using log properties file: " + logPropertiesFileName);

    // Application parameter APPCFG_OPTION
    appPropertiesFileName = APPCFG_DEFAULT;
    // Only existence is checked here; the file is read later, by DaemonController.init during
    // start.
    if (cmdLine.hasOption(APPCFG_OPTION)) appPropertiesFileName = cmdLine.getOptionValue(APPCFG_OPTION);

    f = new File(appPropertiesFileName);
    if (!f.exists()) {
      String msg = "Missing application properties file: " + appPropertiesFileName;
      System.out.println(msg);
      throw new Exception(msg);
    }
    System.out.println("Using application properties file: " + appPropertiesFileName);

    // Register JMX management bean
    String url = JMXURL_DEFAULT;
    if (cmdLine.hasOption(JMXURL_OPTION)) url = cmdLine.getOptionValue(JMXURL_OPTION);

    System.out.println("Using JMX URL: " + url);

    try {
      // Checks the URL syntax before any JMX server work; a MalformedURLException is printed and
      // rethrown.
      jmxServiceURL = new JMXServiceURL(url); 
    } catch (MalformedURLException e) {
      System.out.println("Bad JMX service URL: " + e.getMessage());
      throw e;
    }
    
    // Create platform mbean agent
    JMXAgent.getInstance(); // first call the factory method
    
    // Start the JMX connector server
    try {
      // A failure here is rethrown before the MBean is registered, so destroy has nothing to
      // unregister.
      JMXAgent.getInstance().startConnectorServer(jmxServiceURL);
      System.out.println("JMX connector URL: "+JMXAgent.getInstance().getServiceURL());
    } catch (IOException e) {
      System.out.println("JMX connector server failed to start: " + e.getMessage());
      throw e;
    }

    // The object name is built from the simple class name, so a subclass registers under its own
    // name.
    jmxDaemonObjectName = RmmJmxUtility.getDaemonControlObjectName(getClass().getSimpleName());
    AnnotatedStandardMXBean amb = new AnnotatedStandardMXBean(this, DaemonControlMXBean.class,true);
    MBeanServer mbs = JMXAgent.getInstance().getMBeanServer();
    // Under standard JMX rules, registering an already registered name throws, so a second init
    // without destroy in between fails here.
    mbs.registerMBean(amb,jmxDaemonObjectName);
  }

  @Override
  public void start() throws Exception {
    synchronized (jmxLock) {
      // A start while already running returns without effect.
      if (isRunning) return;

      // start logger ...
      LoggerContext loggerContext=(LoggerContext)LogManager.getContext(false);
      // Reconfigures log4j from the file checked in init; log output before this point uses
      // log4j's startup configuration.
      loggerContext.setConfigLocation(FileUtility.getUri(logPropertiesFileName));
      logger.info("START - Jsvc daemon");
      logger.info("Log properties file: " + logPropertiesFileName);
      logger.info("Application properties file: " + appPropertiesFileName);
      logger.info("JMX service URL: " + JMXAgent.getInstance().getServiceURL().toString());
      logger.info("Using java.version: " + System.getProperty("java.version"));
      logger.info("Using java.class.path: " + System.getProperty("java.class.path"));
      logger.info("Using java.library.path: " + System.getProperty("java.library.path"));
      logger.info("Using jna.library.path: " + System.getProperty("jna.library.path"));

      // initialise the daemon context
      try {
        // Application init runs here rather than in init, so each start that finds the daemon
        // stopped repeats the activation license check and DaemonContext.init; on failure the JMX
        // side is torn down and the error rethrown.
        daemonController.init(appPropertiesFileName);
      } catch (Throwable t) {
        logger.error("Unexpected", t);
        // de-allocate the JMX resources
        destroy();
        throw t;
      }

      // Must only be called after successful init() ...
      try {
        // A failure to start processing is only logged: isRunning stays false and start returns
        // normally.
        daemonController.start();
        isRunning = true;
      } catch (Throwable t) {
        logger.error("Unexpected", t);
      }
    }
  }

  @Override
  public void stop() throws Exception {
    synchronized (jmxLock) {
      logger.info("STOP - Jsvc daemon");

      try {
        // Controller stop and destroy each catch their own failure, so destroy runs even if stop
        // throws, and isRunning is cleared either way.
        daemonController.stop();
      } catch (Throwable t) {
        logger.error("Unexpected", t);
      }
      try {
        daemonController.destroy();
      } catch (Throwable t) {
        logger.error("Unexpected", t);
      }
      isRunning = false;
    }
  }

  @Override
  public boolean isRunning() {
    synchronized (jmxLock) {
      return isRunning;
    }
  }

  private String logPropertiesFileName;
  private String appPropertiesFileName;
  private JMXServiceURL jmxServiceURL;
  private ObjectName jmxDaemonObjectName;

  /**
   * Releases only the JMX resources; the DaemonContext itself is released by stop.
   */
  public void destroy() {

    logger.info("DESTROY - Jsvc daemon");

    // unregister the mbean
    MBeanServer mbs = JMXAgent.getInstance().getMBeanServer();
    // Skips unregistering when init failed before the MBean was registered.
    if (jmxDaemonObjectName != null && mbs.isRegistered(jmxDaemonObjectName)) {
      try {
        mbs.unregisterMBean(jmxDaemonObjectName);
      } catch (MBeanRegistrationException | InstanceNotFoundException e) {
        logger.warn("Cannot unregister service control object with JMX");
      }
    }

    // stop the connector server
    JMXAgent.getInstance().stopConnectorServer();
  }

}
