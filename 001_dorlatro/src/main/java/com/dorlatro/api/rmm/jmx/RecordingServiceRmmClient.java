/*
 * Exposes a recording service's daemon control, service control and service configuration MBeans
 * as typed MXBean proxies over one JMX connection. The static methods build fixed object names,
 * and RmiRmmRegistry compares the type key of the daemon control name to decide when to create
 * this client for a binding. RmmClient.connect opens the connection, sets the ONLINE status and
 * then calls onConnect, which creates the three proxies. disconnect sets OFFLINE and then calls
 * onDisconnect, which drops them, so the getters hand out a proxy only between those two calls.
 */
package com.dorlatro.api.rmm.jmx;

import java.io.IOException;

import javax.management.JMX;
import javax.management.ObjectName;
import javax.management.remote.rmi.RMIServer;

/**
 * Recording Service RMM Client.
 *
 */
public class RecordingServiceRmmClient extends RmmClient {

	/**
	 * Null until onConnect runs and again after onDisconnect; it also stays null when its object
	 * name could not be built.
	 */
	private DaemonControlMXBean daemonControlMXBean;
	private RecordingServiceControlMXBean serviceControlMXBean;
	private RecordingServiceConfigurationMXBean serviceConfigMXBean;

	/**
	 * @return The daemon control object name for the RecordingServiceDaemon.
	 */
	public static ObjectName getDaemonControlObjectName() {
		return RmmJmxUtility.getDaemonControlObjectName("RecordingServiceDaemon");
	}
	
	/**
	 * @return The service control object name for the RecordingService.
	 */
	public static ObjectName getServiceControlObjectName() {
		return RmmJmxUtility.getServiceControlObjectName("RecordingService");
	}
	
	/**
	 * @return The service configuration object name for the RecordingServiceConfiguration
	 */
	public static ObjectName getServiceConfigurationObjectName() {
		return RmmJmxUtility.getServiceConfigurationObjectName("RecordingServiceConfiguration");
	}

	/**
	 * @see com.dorlatro.api.rmm.jmx.RmmClient#onConnect()
	 */
	@Override
	protected void onConnect() throws IOException {
		ObjectName on;
		on = RecordingServiceRmmClient.getDaemonControlObjectName();
		// mbeanServerConnection is already set when RmmClient.connect calls this method.
		// JMX.newMXBeanProxy builds the proxy locally without checking that the MBean exists, so a
		// missing MBean only shows up on the first proxy call.
		this.daemonControlMXBean = on == null ? null : JMX.newMXBeanProxy(
				mbeanServerConnection, on, DaemonControlMXBean.class);
		on = RecordingServiceRmmClient.getServiceControlObjectName();
		this.serviceControlMXBean = on == null ? null : JMX.newMXBeanProxy(
				mbeanServerConnection, on, RecordingServiceControlMXBean.class);
		on = RecordingServiceRmmClient.getServiceConfigurationObjectName();
		this.serviceConfigMXBean = on == null ? null : JMX.newMXBeanProxy(
				mbeanServerConnection, on, RecordingServiceConfigurationMXBean.class);
	}

	/**
	 * @see com.dorlatro.api.rmm.jmx.RmmClient#onDisconnect()
	 */
	@Override
	protected void onDisconnect() {
		// The status is already OFFLINE when this runs, so clearing only releases proxies bound to
		// the closed connection.
		this.daemonControlMXBean = null;
		this.serviceControlMXBean = null;
		this.serviceConfigMXBean = null;
	}

	/**
	 * Constructs a client without a JMX RMI server stub.
	 */
	protected RecordingServiceRmmClient(String bindName) {
		// A null stub makes the RmmClient constructor set the ZOMBIE status, so connect throws an
		// IOException and every getter throws IllegalStateException for the life of this client.
		this(bindName, null);
	}

	/**
	 * @see com.dorlatro.api.rmm.jmx.RmmClient#RmmClient(String, RMIServer)
	 */
	protected RecordingServiceRmmClient(String bindName,
			RMIServer jmxRmiServer) {
		super(bindName, jmxRmiServer);
	}

	public DaemonControlMXBean getDaemonControlMXBean() {
		// Throws IllegalStateException, without a message, when the client is OFFLINE or ZOMBIE,
		// or when the proxy was not created because its object name was null.
		if (this.getClientStatus() == RmmClientStatus.ONLINE
				&& daemonControlMXBean != null) {
			return daemonControlMXBean;
		} else {
			throw new IllegalStateException();
		}
	}
	
	public RecordingServiceControlMXBean getServiceControlMXBean() {
		if (this.getClientStatus() == RmmClientStatus.ONLINE
				&& serviceControlMXBean != null) {
			return serviceControlMXBean;
		} else {
			throw new IllegalStateException();
		}
	}

	public RecordingServiceConfigurationMXBean getServiceConfigurationMXBean() {
		if (this.getClientStatus() == RmmClientStatus.ONLINE
				&& serviceConfigMXBean != null) {
			return serviceConfigMXBean;
		} else {
			throw new IllegalStateException();
		}
	}
}
