/*
 * Wraps an RTP media server's daemon control, service control and service configuration MBeans in
 * typed MXBean proxies. The object names come from RmmJmxUtility with fixed type values, and
 * RmiRmmRegistry matches the daemon control type to choose this class for a binding. The proxies
 * are created in onConnect, which RmmClient.connect calls once the connection exists and the
 * status is ONLINE, and they are discarded in onDisconnect. The configuration proxy reads and
 * writes the unicast and multicast SAP arrays and the IPC settings.
 */
package com.dorlatro.api.rmm.jmx;

import java.io.IOException;

import javax.management.JMX;
import javax.management.ObjectName;
import javax.management.remote.rmi.RMIServer;

/**
 * RTP Media Server RMM Client.
 *
 */
public class RtpMediaServerRmmClient extends RmmClient {

	/**
	 * Holds a value only while the client is connected; onDisconnect resets it to null.
	 */
	private DaemonControlMXBean daemonControlMXBean;
	private RtpMediaServerControlMXBean serviceControlMXBean;
	private RtpMediaServerConfigurationMXBean serviceConfigMXBean;

	/**
	 * @return The daemon control object name for the RtpMediaServerDaemon.
	 */
	public static ObjectName getDaemonControlObjectName() {
		return RmmJmxUtility.getDaemonControlObjectName("RtpMediaServerDaemon");
	}
	
	/**
	 * @return The service control object name for the RtpMediaServer.
	 */
	public static ObjectName getServiceControlObjectName() {
		return RmmJmxUtility.getServiceControlObjectName("RtpMediaServer");
	}
	
	/**
	 * @return The service configuration object name for the RtpMediaServerConfiguration
	 */
	public static ObjectName getServiceConfigurationObjectName() {
		return RmmJmxUtility.getServiceConfigurationObjectName("RtpMediaServerConfiguration");
	}

	/**
	 * @see com.dorlatro.api.rmm.jmx.RmmClient#onConnect()
	 */
	@Override
	protected void onConnect() throws IOException {
		ObjectName on;
		on = RtpMediaServerRmmClient.getDaemonControlObjectName();
		// When the name helper returns null, the proxy stays null and its getter throws. Otherwise
		// the proxy is created without contacting the server, so an absent MBean fails only when
		// it is first invoked.
		this.daemonControlMXBean = on == null ? null : JMX.newMXBeanProxy(
				mbeanServerConnection, on, DaemonControlMXBean.class);
		on = RtpMediaServerRmmClient.getServiceControlObjectName();
		this.serviceControlMXBean = on == null ? null : JMX.newMXBeanProxy(
				mbeanServerConnection, on, RtpMediaServerControlMXBean.class);
		on = RtpMediaServerRmmClient.getServiceConfigurationObjectName();
		this.serviceConfigMXBean = on == null ? null : JMX.newMXBeanProxy(
				mbeanServerConnection, on, RtpMediaServerConfigurationMXBean.class);
	}

	/**
	 * @see com.dorlatro.api.rmm.jmx.RmmClient#onDisconnect()
	 */
	@Override
	protected void onDisconnect() {
		// disconnect has already set OFFLINE, so the getters would throw anyway; clearing the
		// fields lets go of the proxies tied to the closed connection.
		this.daemonControlMXBean = null;
		this.serviceControlMXBean = null;
		this.serviceConfigMXBean = null;
	}

	/**
	 * Constructs a client without a JMX RMI server stub.
	 */
	protected RtpMediaServerRmmClient(String bindName) {
		// This constructor is used by the registry fallback when the server could not be queried.
		// Without a stub, the client stays ZOMBIE, and connect always throws an IOException.
		this(bindName, null);
	}

	/**
	 * @see com.dorlatro.api.rmm.jmx.RmmClient#RmmClient(String, RMIServer)
	 */
	protected RtpMediaServerRmmClient(String bindName,
			RMIServer jmxRmiServer) {
		super(bindName, jmxRmiServer);
	}

	/**
	 * Returns the proxy only while the status is ONLINE and the proxy exists; otherwise it throws
	 * IllegalStateException with no message.
	 */
	public DaemonControlMXBean getDaemonControlMXBean() {
		if (this.getClientStatus() == RmmClientStatus.ONLINE
				&& daemonControlMXBean != null) {
			return daemonControlMXBean;
		} else {
			throw new IllegalStateException();
		}
	}
	
	/**
	 * Throws under the same conditions as the daemon control getter.
	 */
	public RtpMediaServerControlMXBean getServiceControlMXBean() {
		if (this.getClientStatus() == RmmClientStatus.ONLINE
				&& serviceControlMXBean != null) {
			return serviceControlMXBean;
		} else {
			throw new IllegalStateException();
		}
	}

	/**
	 * Callers should obtain the proxy after a successful connect and not keep it past disconnect,
	 * because it stays bound to the connection that was open when it was created.
	 */
	public RtpMediaServerConfigurationMXBean getServiceConfigurationMXBean() {
		if (this.getClientStatus() == RmmClientStatus.ONLINE
				&& serviceConfigMXBean != null) {
			return serviceConfigMXBean;
		} else {
			throw new IllegalStateException();
		}
	}
}
