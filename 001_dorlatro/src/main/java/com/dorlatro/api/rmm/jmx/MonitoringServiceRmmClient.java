package com.dorlatro.api.rmm.jmx;

import java.io.IOException;

import javax.management.JMX;
import javax.management.ObjectName;
import javax.management.remote.rmi.RMIServer;

/**
 * Client side support for reading and controlling the state of the 
 *  Monitoring service as well as the daemon that runs the service.
 *  This class also provides the methods and constants needed to 
 *  find the appropriate ObjectName of a client side proxy.
 * 
 * For each MBean defined for the service, calls onConnect and 
 *  onDisconnect expect you to instantiate an assign the 
 *  appropriate proxy.  This pattern is used so that sanity
 *  checking can be done in getters that follows the same pattern
 *  as the framework uses with the RmmClient status.
 * 
 * A getter for each MBean type implemented for the service is 
 *  expected.  Users of these classes based on JMX probably
 *  need to identify which MBeans should be available and thus
 *  which getter methods are of interest to them.  If the MBean is
 *  needed but unknown, there is no way to connect a client side
 *  proxy to the MBean.
 */
public class MonitoringServiceRmmClient extends RmmClient {
	
	/**
	 * These proxies are null before onConnect and after onDisconnect. The getters below depend on
	 * that to reject use while disconnected.
	 */
	private DaemonControlMXBean daemonControlMXBean;
    private MonitoringServiceControlMXBean serviceControlMXBean;
    private MonitoringServiceConfigurationMXBean serviceConfigMXBean;

	/** 
	 * Return the ObjectName to use when creating a client side proxy for
	 *  the service daemon control MBean.
	 * 
	 * @return ObjectName of the daemon MBean for the service.
	 */
	public static ObjectName getDaemonControlObjectName() { 
		// This name must match the name the daemon registers under, or the proxy refers to
		// nothing.
		return RmmJmxUtility.getDaemonControlObjectName("MonitoringServiceDaemon");
	}
	
    /** 
     * Return the ObjectName to use when creating a client side proxy for
     *  the service control MBean.
     * 
     * @return ObjectName of the control Mbean for the service.
     */
	public static ObjectName getServiceControlObjectName() {       
       return RmmJmxUtility.getServiceControlObjectName("MonitoringService");
	}

    /** 
     * Return the ObjectName to use when creating a client side proxy for
     *  the service configuration MBean.
     * 
     * @return ObjectName of the configuration Mbean for the service.
     */
	public static ObjectName getServiceConfigurationObjectName() {
       return RmmJmxUtility.getServiceConfigurationObjectName("MonitoringServiceConfiguration");		
	}
			
	/** 
	 * Called after all the client side connections have been established
	 *  so that proxies can be created for the service MBeans. 
	 */	
	@Override
	protected void onConnect() throws IOException {
		
		ObjectName mBeanObjectName;
		
		mBeanObjectName = getDaemonControlObjectName();
		// A null ObjectName leaves this field null, so the matching getter throws. Proxy creation
		// does not contact the MBean; if the MBean is absent, the failure appears on the first
		// call through the proxy.
		daemonControlMXBean = mBeanObjectName == null
				? null
				: JMX.newMXBeanProxy(
			        mbeanServerConnection, 
			        mBeanObjectName, 
			        DaemonControlMXBean.class);

		mBeanObjectName = getServiceControlObjectName();
		serviceControlMXBean = mBeanObjectName == null
				? null
				: JMX.newMXBeanProxy(
			        mbeanServerConnection, 
			        mBeanObjectName, 
			        MonitoringServiceControlMXBean.class);

		mBeanObjectName =  getServiceConfigurationObjectName();
		serviceConfigMXBean = mBeanObjectName == null
				? null
				: JMX.newMXBeanProxy(
			        mbeanServerConnection, 
			        mBeanObjectName, 
			        MonitoringServiceConfigurationMXBean.class);	        
	}		

	/** 
	 * Called when the client side connections are closed so that the
	 *  proxies for the service MBeans are released. 
	 */	
	@Override
	protected void onDisconnect() {
		// After this, every getter throws IllegalStateException until onConnect runs again.
		daemonControlMXBean = null;
		serviceControlMXBean = null;
		serviceConfigMXBean = null;
	}
	
    /**
	 * Create an instance of the MonitoringServiceRmmClient.
	 * 
	 * The bindName is "port" used to bind the RMI registry when the
	 *  service was started.
	 * 
	 * @param bindName of the registry
	 */
    protected MonitoringServiceRmmClient(String bindName) {
        // Null selects the standard JMX RMI server, as the two-argument constructor documents.
        this (bindName, null);
	}
	
    /**
	 * Create an instance of the MonitoringServiceRmmClient with a 
	 *  non-standard JMX RMI Server.
     * 
     * The bindName is "port" used to bind the RMI registry when
     *  the service was started.
     * 
     * @param bindName of the registry
     * @param jmxRmiServer for the JMX connection, otherwise null.
     */
    protected MonitoringServiceRmmClient(String bindName, RMIServer jmxRmiServer) {
        super(bindName, jmxRmiServer);
    }				
			
    /**
     * Return the DaemonControlMXBean for the service client.
     * @return DaemonControlMXBean
     */
    public DaemonControlMXBean getDaemonControlMXBean() {
        // The status check alone is not enough. A null ObjectName at connect time leaves this
        // proxy null even while ONLINE.
        if (getClientStatus()!= RmmClientStatus.ONLINE
        		|| daemonControlMXBean==null) {
            throw new IllegalStateException();
        }
        
        return daemonControlMXBean;
    }

    /**
     * Return the ServiceControlMXBean for the service client.
     * @return ServiceControlMXBean
     */
    public MonitoringServiceControlMXBean getServiceControlMXBean() {
        // Same guard as the daemon getter. It throws an IllegalStateException with no message.
        if (getClientStatus()!= RmmClientStatus.ONLINE
        		|| serviceControlMXBean==null) {
            throw new IllegalStateException();
        }
        
        return serviceControlMXBean;
    }

    /**
     * Return the ServiceConfigurationMXBean for the service client.
     * @return ServiceConfigurationMXBean
     */
    public MonitoringServiceConfigurationMXBean 
    			getServiceConfigurationMXBean() {
        // Same guard. It throws while offline or when the configuration proxy was never created.
        if (getClientStatus()!= RmmClientStatus.ONLINE
        		|| serviceConfigMXBean==null) {
            throw new IllegalStateException();
        }
        
        return serviceConfigMXBean;
    }
}
