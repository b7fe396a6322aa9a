package com.dorlatro.api.rmm.jmx;

import java.io.IOException;

import javax.management.JMX;
import javax.management.ObjectName;
import javax.management.remote.rmi.RMIServer;

/**
 * Same lifecycle as the other RMM clients: proxies exist only between onConnect and onDisconnect,
 * and the getters hand them out only while ONLINE.
 */
public class MedrepoArchiveConnectorRmmClient
extends RmmClient {
    /**
     * Null until onConnect and again after onDisconnect. Every getter checks for null as well as
     * status.
     */
    private DaemonControlMXBean daemonControlMXBean;
        
    private MedrepoArchiveConnectorControlMXBean serviceControlMXBean;
    
    private MedrepoArchiveConnectorConfigurationMXBean serviceConfigMXBean;
      
    /**
     * Returns the ObjectName for the MedrepoArchiveConnector Daemon.
     */
    public static ObjectName getDaemonControlObjectName() {
        return RmmJmxUtility.getDaemonControlObjectName("MedrepoArchiveConnectorDaemon");
    }
    
    /**
     * Returns the ObjectName for the MedrepoArchiveConnector.
     */
    public static ObjectName getServiceControlObjectName() {
        // Must match the registered service name. Proxy creation does not verify registration, so
        // a wrong name fails on first use.
        return RmmJmxUtility.getServiceControlObjectName("MedrepoArchiveConnector");
    }
    
    /**
     * Returns the ObjectName for the MedrepoArchiveConnector Configuration.
     */
    public static ObjectName getServiceConfigurationObjectName() {
        return RmmJmxUtility.getServiceConfigurationObjectName("MedrepoArchiveConnectorConfiguration");
    }
    
    @Override
    protected void onConnect()
    throws IOException {
        ObjectName on;
        // JMX.newMXBeanProxy throws IllegalArgumentException if the interface is not a compliant
        // MXBean. Occupancy and rebuild-status return types must therefore stay convertible. A
        // null name leaves the proxy null.
        on = getDaemonControlObjectName();
        daemonControlMXBean = on == null ? null : 
            JMX.newMXBeanProxy(mbeanServerConnection, on, DaemonControlMXBean.class);
            
        on = getServiceControlObjectName(); 
        serviceControlMXBean = on == null ? null :
            JMX.newMXBeanProxy(mbeanServerConnection, on, MedrepoArchiveConnectorControlMXBean.class);
                
        on = getServiceConfigurationObjectName();
        serviceConfigMXBean = on == null ? null :
            JMX.newMXBeanProxy(mbeanServerConnection, on, MedrepoArchiveConnectorConfigurationMXBean.class);
    }
 
    @Override
    protected void onDisconnect() {
        // Clears proxies tied to the closed connection. Usable proxies come only from a later
        // onConnect.
        daemonControlMXBean = null;
        serviceControlMXBean = null;
        serviceConfigMXBean = null;
    }
    
    /**
     * Constructor taking the RMI bind name. 
     * 
     * @param bindName
     */
    protected MedrepoArchiveConnectorRmmClient(String bindName) {
        this(bindName, null);
    }

    
    /**
     * Constructor taking the RMI bind name and a reference
     * to the RMIServer. 
     * 
     * @param bindName
     * @param jmxRmiServer
     */
    protected MedrepoArchiveConnectorRmmClient(String bindName, RMIServer jmxRmiServer) {
        super(bindName, jmxRmiServer);
    }
    
    /**
     * Returns a reference to the daemon control MXBean.
     * 
     * @throws IllegalStateException if the MXBean is not 
     * available
     */
    public DaemonControlMXBean getDaemonControlMXBean() {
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
    public MedrepoArchiveConnectorControlMXBean getServiceControlMXBean() {
        // Both conditions are required, since ONLINE does not imply the ObjectName was non-null
        // during onConnect.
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
    public MedrepoArchiveConnectorConfigurationMXBean getServiceConfigurationMXBean() {
        if (getClientStatus() == RmmClientStatus.ONLINE &&
            serviceConfigMXBean != null) {
            return serviceConfigMXBean;
        }
        
        throw new IllegalStateException();
    }
}
