package com.dorlatro.daemon;

/**
 * The downstream application run by a {@link DaemonController}: initialised from its configuration
 * file, then started and stopped, and finally cleaned up.
 */
public interface DaemonContext {

  /**
   * Initialise the application from its configuration file.
   *
   * @param cfgFileName application configuration file
   * @return false if the application cannot run
   */
  boolean init(String cfgFileName);

  /**
   * Start the application; called only after a successful {@link #init(String)}.
   */
  void startProcessing();

  /**
   * Indicate to the application that it should stop.
   */
  void stopProcessing();

  /**
   * De-allocate the remaining resources of the application.
   */
  void fini();

}
