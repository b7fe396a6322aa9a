package com.dorlatro.jmx;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

/**
 * Singleton class that sets up and manages JMX server connectivity.
 *
 * This class provides the primary JMX entry point to the application. MBeans can be
 * deployed to the MBean server accessed via {@link #getMBeanServer()}, and the MBean
 * server can be exposed via {@link #startConnectorServer(JMXServiceURL)}
 * and related methods.
 *
 * The platform MBeanServer is used.
 * @see java.lang.management.ManagementFactory
 *
 */
public class JMXAgent {

	private static JMXAgent instance = null;

    private MBeanServer mbeanServer = null;

    private JMXConnectorServer connectorServer = null;

	/**
	 * Accessor method for singleton instance of this class.
	 *
	 * The instance is lazily constructed on first access.
	 *
	 * @return The singleton instance.
	 */
	public static JMXAgent getInstance() {
		if ( instance == null ) {
			instance = new JMXAgent();
		}

		return instance;
	}

	/**
	 * Default private constructor for singleton class.
	 */
	private JMXAgent() {
		// The platform server is used, so beans registered here sit beside the JVM's built-in
		// MBeans.
		mbeanServer = ManagementFactory.getPlatformMBeanServer();
	}

	/**
	 * Accessor method for managed MBeans in this VM.
	 *
	 * @return The MBeanServer component.
	 */
	public MBeanServer getMBeanServer() {
	    return mbeanServer;
	}

	/**
	 * Starts a JMX connector server for the given service URL, stopping
	 * any connector server that is already running.
	 *
	 * @param url The service URL to start (jmxmp, rmi, etc.)
	 * @throws IOException If the service could not be started.
	 */
	public void startConnectorServer(JMXServiceURL url) throws IOException {
	    // Only one connector runs at a time, and the old one is stopped before the new one is
	    // built.
	    if ( connectorServer != null ) {
	        stopConnectorServer();
	    }

	    Map<String, Object> env = new HashMap<String, Object>(1);
	    // With rebind on, an RMI connector replaces an existing JNDI binding of the same name
	    // instead of failing.
	    env.put("jmx.remote.jndi.rebind", "true");

	    connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(url, env, mbeanServer);
	    connectorServer.start();
	}

    /**
     * Stops the JMX connector services.
     */
    public void stopConnectorServer() {
        if ( connectorServer == null ) {
            return;
        }

        // Stop errors are ignored and the field is cleared anyway, so a later start is never
        // blocked.
        try {
            connectorServer.stop();
        } catch (IOException e) {
            // Ignore
        }

        connectorServer = null;
    }

    public JMXServiceURL getServiceURL() {
        // Null whenever no connector server is running.
        return (connectorServer == null ? null : connectorServer.getAddress());
    }

}
