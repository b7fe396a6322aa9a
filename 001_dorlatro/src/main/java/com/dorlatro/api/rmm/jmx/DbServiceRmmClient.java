package com.dorlatro.api.rmm.jmx;

import java.io.IOException;

import javax.management.JMX;
import javax.management.ObjectName;
import javax.management.remote.rmi.RMIServer;

/**
 * Base class that bridges between 
 * the DbService server MXBeans service, daemon
 * and configuration MXBeans for management 
 * applications. 
 */
public class DbServiceRmmClient
extends RmmClient {
    /**
     * Null until onConnect and again after onDisconnect. The getters check both the status and
     * null before returning a proxy.
     */
    private DaemonControlMXBean daemonControlMXBean;
        
    private DbServiceControlMXBean serviceControlMXBean;
    
    private DbServiceConfigurationMXBean serviceConfigMXBean;
      
    /**
     * Returns the ObjectName for the DbService Daemon.
     */
    public static ObjectName getDaemonControlObjectName() {
        // The name must match the one the daemon's MXBean is registered under. A proxy for an
        // unregistered name is still created, but fails on its first call.
        return RmmJmxUtility.getDaemonControlObjectName("DbServiceDaemon");
    }
    
    /**
     * Returns the ObjectName for the DbService.
     */
    public static ObjectName getServiceControlObjectName() {
        return RmmJmxUtility.getServiceControlObjectName("DbService");
    }
    
    /**
     * Returns the ObjectName for the DbService Configuration.
     */
    public static ObjectName getServiceConfigurationObjectName() {
        return RmmJmxUtility.getServiceConfigurationObjectName("DbServiceConfiguration");
    }
    
    @Override
    protected void onConnect()
    throws IOException {
        ObjectName on;
        // JMX.newMXBeanProxy does not check that the MBean exists, so a missing bean shows up only
        // on the first attribute read or operation. A null name leaves the proxy null, and its
        // getter then throws.
        on = getDaemonControlObjectName();
        daemonControlMXBean = on == null ? null : 
            JMX.newMXBeanProxy(mbeanServerConnection, on, DaemonControlMXBean.class);
            
        on = getServiceControlObjectName(); 
        serviceControlMXBean = on == null ? null :
            JMX.newMXBeanProxy(mbeanServerConnection, on, DbServiceControlMXBean.class);
                
        on = getServiceConfigurationObjectName();
        serviceConfigMXBean = on == null ? null :
            JMX.newMXBeanProxy(mbeanServerConnection, on, DbServiceConfigurationMXBean.class);
    }
 
    @Override
    protected void onDisconnect() {
        // Drops proxies bound to the closed connection, so only a new onConnect hands out usable
        // ones.
        daemonControlMXBean = null;
        serviceControlMXBean = null;
        serviceConfigMXBean = null;
    }
    
    /**
     * Constructor taking the RMI bind name. 
     * 
     * @param bindName
     */
    protected DbServiceRmmClient(String bindName) {
        this(bindName, null);
    }

    
    /**
     * Constructor taking the RMI bind name and a reference
     * to the RMIServer. 
     * 
     * @param bindName
     * @param jmxRmiServer
     */
    protected DbServiceRmmClient(String bindName, RMIServer jmxRmiServer) {
        super(bindName, jmxRmiServer);
    }
    
    /**
     * Returns a reference to the daemon control MXBean.
     * 
     * @throws IllegalStateException if the MXBean is not 
     * available
     */
    public DaemonControlMXBean getDaemonControlMXBean() {
        // ONLINE alone is not enough, because onConnect leaves a proxy null when its ObjectName is
        // null.
        if (getClientStatus() == RmmClientStatus.ONLINE &&
            daemonControlMXBean != null) {
            return daemonControlMXBean;
        }
        
        throw new IllegalStateException();
    }
    
    /**
     * Returns a reference to the service control MXBean.
     * 
     * @throws IllegalStateException if the MXBean is not 
     * available
     */
    public DbServiceControlMXBean getServiceControlMXBean() {
        if (getClientStatus() == RmmClientStatus.ONLINE &&
            serviceControlMXBean != null) {
            return serviceControlMXBean;
        }
        
        throw new IllegalStateException();
    }
    /**
     * Returns a reference to the service configuration MXBean.
     * 
     * @throws IllegalStateException if the MXBean is not 
     * available
     */   
    public DbServiceConfigurationMXBean getServiceConfigurationMXBean() {
        if (getClientStatus() == RmmClientStatus.ONLINE &&
            serviceConfigMXBean != null) {
            return serviceConfigMXBean;
        }
        
        throw new IllegalStateException();
    }
}
