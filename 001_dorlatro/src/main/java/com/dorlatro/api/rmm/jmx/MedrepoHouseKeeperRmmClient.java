package com.dorlatro.api.rmm.jmx;

import java.io.IOException;

import javax.management.JMX;
import javax.management.ObjectName;
import javax.management.remote.rmi.RMIServer;

/**
 * Proxies are built in onConnect and cleared in onDisconnect. Getters throw IllegalStateException
 * unless ONLINE and the proxy was built.
 */
public class MedrepoHouseKeeperRmmClient
extends RmmClient {
    /**
     * Null until onConnect and again after onDisconnect. The getters check for null in addition to
     * status.
     */
    private DaemonControlMXBean daemonControlMXBean;
        
    private MedrepoHouseKeeperControlMXBean serviceControlMXBean;
    
    private MedrepoHouseKeeperConfigurationMXBean serviceConfigMXBean;
      
    /**
     * Returns the ObjectName for the MedrepoHouseKeeper Daemon.
     */
    public static ObjectName getDaemonControlObjectName() {
        return RmmJmxUtility.getDaemonControlObjectName("MedrepoHouseKeeperDaemon");
    }
    
    /**
     * Returns the ObjectName for the MedrepoHouseKeeper.
     */
    public static ObjectName getServiceControlObjectName() {
        // Must match the name the service registers under. A proxy for any other name is created
        // without error and fails on its first call.
        return RmmJmxUtility.getServiceControlObjectName("MedrepoHouseKeeper");
    }
    
    /**
     * Returns the ObjectName for the MedrepoHouseKeeper Configuration.
     */
    public static ObjectName getServiceConfigurationObjectName() {
        return RmmJmxUtility.getServiceConfigurationObjectName("MedrepoHouseKeeperConfiguration");
    }
    
    @Override
    protected void onConnect()
    throws IOException {
        ObjectName on;
        // Creating a proxy does not contact the MBean, so a missing registration surfaces later. A
        // null name leaves the proxy null.
        on = getDaemonControlObjectName();
        daemonControlMXBean = on == null ? null : 
            JMX.newMXBeanProxy(mbeanServerConnection, on, DaemonControlMXBean.class);
            
        on = getServiceControlObjectName(); 
        serviceControlMXBean = on == null ? null :
            JMX.newMXBeanProxy(mbeanServerConnection, on, MedrepoHouseKeeperControlMXBean.class);
                
        on = getServiceConfigurationObjectName();
        serviceConfigMXBean = on == null ? null :
            JMX.newMXBeanProxy(mbeanServerConnection, on, MedrepoHouseKeeperConfigurationMXBean.class);
    }
 
    @Override
    protected void onDisconnect() {
        // Removes proxies bound to the old connection. Only a new onConnect supplies working ones.
        daemonControlMXBean = null;
        serviceControlMXBean = null;
        serviceConfigMXBean = null;
    }
    
    /**
     * Constructor taking the RMI bind name. 
     * 
     * @param bindName
     */
    protected MedrepoHouseKeeperRmmClient(String bindName) {
        this(bindName, null);
    }

    
    /**
     * Constructor taking the RMI bind name and a reference
     * to the RMIServer. 
     * 
     * @param bindName
     * @param jmxRmiServer
     */
    protected MedrepoHouseKeeperRmmClient(String bindName, RMIServer jmxRmiServer) {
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
    public MedrepoHouseKeeperControlMXBean getServiceControlMXBean() {
        // Status ONLINE alone does not prove the proxy exists. Both checks keep a null from
        // reaching callers.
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
    public MedrepoHouseKeeperConfigurationMXBean getServiceConfigurationMXBean() {
        if (getClientStatus() == RmmClientStatus.ONLINE &&
            serviceConfigMXBean != null) {
            return serviceConfigMXBean;
        }
        
        throw new IllegalStateException();
    }
}
