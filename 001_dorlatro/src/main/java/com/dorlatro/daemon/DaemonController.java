package com.dorlatro.daemon;

import com.dorlatro.config.ApplicationProperties;
import com.dorlatro.license.LicenseValidator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides basic service management for the downstream application through its {@link DaemonContext}.<br>
 * Checks the activation license before initialising the daemon context.
 */
public class DaemonController {
	private static Logger logger=LoggerFactory.getLogger(DaemonController.class);
	
  private DaemonContext daemonContext;

  public DaemonController(DaemonContext daemonContext) {
    // A null context is rejected so later calls never need a null check.
    if (daemonContext==null) throw new IllegalArgumentException("Specify a daemon context");
    this.daemonContext=daemonContext;
  }

  public DaemonContext getDaemonContext() {
    return daemonContext;
  }

  /**
   * Initialise the downstream application.
   * 
   * @param cfgFileName load application configuration parameters from this file
   * @throws Exception giving the reason why the application cannot run
   */
  public void init(String cfgFileName) throws Exception {
  	
  	// check if an activation key is required ...
  	// system property -Dactivation.key.bypass=true|false (default false)
  	boolean bypassActivationCheck=Boolean.parseBoolean(System.getProperty("activation.key.bypass","false"));
  	
  	// With the bypass set, the configuration is not read here and no license check is made.
  	if (!bypassActivationCheck) {
  		// check application configuration
      ApplicationProperties appConfig=new ApplicationProperties(cfgFileName);
    	LicenseValidator licenseValidator=new LicenseValidator(appConfig);
    	if (!licenseValidator.isValid()) {
    		String msg="Invalid activation license - daemon will not run";
    		logger.error(msg);
    		throw new Exception(msg);
    	}
  	}
  	
  	// A false result becomes an exception so the caller cannot go on to start().
  	if (!daemonContext.init(cfgFileName)) {
  		String msg="Daemon context failed to initialise - daemon will not run";
  		logger.error(msg);
      throw new Exception(msg);
  	}
  }

  /**
   * Start the downstream application.
   * <P>
   * Must only be called after successful {@link DaemonController#init(String)}.
   */
  public void start() throws Exception {
  	// Nothing here checks that init() succeeded.
  	daemonContext.startProcessing();
  }

  /**
   * Indicate to the application that it should stop.
   * <p>
   * This implementation does not wait for the application to terminate.
   * <p>
   * {@link DaemonContext} is cleaned up by {@link DaemonController#destroy()}
   */
  public void stop() {
    // Returns at once; the application may still be running.
    daemonContext.stopProcessing();
  }

  /**
   * De-allocate any remaining resources of the {@link DaemonContext}.
   */
  public void destroy() {
  	daemonContext.fini();
  }

}
