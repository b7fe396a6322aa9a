package com.dorlatro.api.rmm.jmx;

import java.io.IOException;

import javax.management.JMX;
import javax.management.ObjectName;
import javax.management.remote.rmi.RMIServer;

/**
 * A remote administration client implementation for managing the
 * VrpMediaServer daemon.
 */
public class VrpMediaServerRmmClient extends RmmClient {


    /**
     * Gets the <code>ObjectName</code> for the daemon control MX bean.
     * 
     * @return The object name for the MX bean to control the daemon.
     */
    public static ObjectName getDaemonControlObjectName() {
        // This name must match the one the daemon registers its bean under, or every proxy call
        // fails.
        return RmmJmxUtility.getDaemonControlObjectName("VrpMediaServerDaemon");
    }


    /**
     * Gets the <code>ObjectName</code> for the control service MX bean.
     * 
     * @return The object name for the MX bean to control the service.
     */
    public static ObjectName getServiceControlObjectName() {
        return RmmJmxUtility.getServiceControlObjectName("VrpMediaServer");
    }


    /**
     * Gets the <code>ObjectName</code> for the service configuration MX bean.
     * 
     * @return The object name for the MX bean to configure the service.
     */
    public static ObjectName getServiceConfigurationObjectName() {
        return RmmJmxUtility.getServiceConfigurationObjectName("VrpMediaServerConfiguration");
    }


    @Override
    protected void onConnect() throws IOException {


        ObjectName mbn = getDaemonControlObjectName();
        // A null object name leaves the proxy null, so the getter throws IllegalStateException.
        // newMXBeanProxy does not check that the bean is registered, so a missing bean shows up
        // only on the first call through the proxy.
        this.daemonControlMXBean = ((mbn == null) ? null : JMX.newMXBeanProxy(this.mbeanServerConnection, mbn, DaemonControlMXBean.class));

        mbn = getServiceControlObjectName();
        this.serviceControlMXBean = ((mbn == null) ? null : JMX.newMXBeanProxy(this.mbeanServerConnection, mbn, VrpMediaServerControlMXBean.class));

        mbn = getServiceConfigurationObjectName();
        this.serviceConfigMXBean = ((mbn == null) ? null : JMX.newMXBeanProxy(this.mbeanServerConnection, mbn, VrpMediaServerConfigurationMXBean.class));

    }


    @Override
    protected void onDisconnect() {

        // Clearing the proxies stops callers from reaching a closed connection through one kept
        // from the previous session.
        this.daemonControlMXBean = null;
        this.serviceControlMXBean = null;
        this.serviceConfigMXBean = null;
    }


    /**
     * Creates a client for the given bind name.
     */
    protected VrpMediaServerRmmClient(String bindName) {
        this(bindName, null);
    }


    /**
     * Creates a client for the given bind name and JMX RMI server.
     */
    protected VrpMediaServerRmmClient(String bindName, RMIServer jmxRmiServer) {
        super(bindName, jmxRmiServer);
    }


    /**
     * Gets the proxy instance for the control of the daemon as a whole.
     *
     * @return the daemon control interface.
     *
     * @throws IllegalStateException
     *         thrown if there is no active connection or the proxy is
     *         not available.
     */
    public DaemonControlMXBean getDaemonControlMXBean() {

        // Both guards are needed: a proxy is handed out only while the client is ONLINE and the
        // name lookup produced one. The exception carries no message.
        if (getClientStatus() != RmmClientStatus.ONLINE || this.daemonControlMXBean == null) {
            throw new IllegalStateException();
        }

        return this.daemonControlMXBean;
    }
    private DaemonControlMXBean daemonControlMXBean;


    /**
     * Gets the proxy instance for the control of this service.
     *
     * @return the service control interface.
     *
     * @throws IllegalStateException
     *         thrown if there is no active connection or the proxy is
     *         not available.
     */
    public VrpMediaServerControlMXBean getServiceControlMXBean() {

        if (getClientStatus() != RmmClientStatus.ONLINE || this.serviceControlMXBean == null) {
            throw new IllegalStateException();
        }

        return this.serviceControlMXBean;
    }
    private VrpMediaServerControlMXBean serviceControlMXBean;


    /**
     * Gets the proxy instance for the configuration of this service.
     *
     * @return the service configuraion interface.
     *
     * @throws IllegalStateException
     *         thrown if there is no active connection or the proxy is
     *         not available.
     */
    public VrpMediaServerConfigurationMXBean getServiceConfigurationMXBean() {

        if (getClientStatus() != RmmClientStatus.ONLINE || this.serviceConfigMXBean == null) {
            throw new IllegalStateException();
        }

        return this.serviceConfigMXBean;
    }
    private VrpMediaServerConfigurationMXBean serviceConfigMXBean;
}
