/*
 * Client for the RTSP media server's remote management over JMX. On connect it builds typed MXBean
 * proxies for the daemon control, service control and service configuration MBeans through the
 * inherited mbeanServerConnection, using object names from RmmJmxUtility. On disconnect it drops
 * them. The getters hand a proxy out only while the client status is ONLINE.
 */
package com.dorlatro.api.rmm.jmx;

import java.io.IOException;

import javax.management.JMX;
import javax.management.ObjectName;
import javax.management.remote.rmi.RMIServer;

public class RtspMediaServerRmmClient extends RmmClient {

	//
	// Private data
	//

	private DaemonControlMXBean daemonControlMXBean;
	/**
	 * Each proxy is null before onConnect, after onDisconnect, or when its object name came back
	 * null.
	 */
	private RtspMediaServerControlMXBean serviceControlMXBean;
	private RtspMediaServerConfigurationMXBean serviceConfigMXBean;

	//
	// Public static methods
	//

	public static ObjectName getDaemonControlObjectName() {
		return RmmJmxUtility.getDaemonControlObjectName("RtspMediaServerDaemon");
	}

	public static ObjectName getServiceControlObjectName() {
		return RmmJmxUtility.getServiceControlObjectName("RtspMediaServer");
	}

	public static ObjectName getServiceConfigurationObjectName() {
		return RmmJmxUtility.getServiceConfigurationObjectName("RtspMediaServerConfiguration");
	}

	//
	// Callback methods
	//

	@Override
	protected void onConnect() throws IOException {
		ObjectName on = getDaemonControlObjectName();
		// A null object name leaves that proxy null rather than failing the whole connect, so its
		// getter later throws.
		daemonControlMXBean = (on == null ? null
				: JMX.newMXBeanProxy(mbeanServerConnection, on, DaemonControlMXBean.class));

		on = getServiceControlObjectName();
		serviceControlMXBean = (on == null ? null
				: JMX.newMXBeanProxy(mbeanServerConnection, on, RtspMediaServerControlMXBean.class));

		on = getServiceConfigurationObjectName();
		serviceConfigMXBean = (on == null ? null
				: JMX.newMXBeanProxy(mbeanServerConnection, on, RtspMediaServerConfigurationMXBean.class));
	}

	@Override
	protected void onDisconnect() {
		// Clearing the proxies keeps stale ones from being returned after a disconnect.
		daemonControlMXBean = null;
		serviceControlMXBean = null;
		serviceConfigMXBean = null;
	}

	//
	// Constructors
	//

	protected RtspMediaServerRmmClient(String bindName) {
		this(bindName, null);
	}

	protected RtspMediaServerRmmClient(String bindName, RMIServer jmxRmiServer) {
		super(bindName, jmxRmiServer);
	}

	//
	// Access
	//

	public DaemonControlMXBean getDaemonControlMXBean() {
		// IllegalStateException, with no message, means either the client is not ONLINE or the
		// proxy was never created.
		if ((getClientStatus() != RmmClientStatus.ONLINE) || (daemonControlMXBean == null))
			throw new IllegalStateException();
		else
			return daemonControlMXBean;
	}

	public RtspMediaServerControlMXBean getServiceControlMXBean() {
		if ((getClientStatus() != RmmClientStatus.ONLINE) || (serviceControlMXBean == null))
			throw new IllegalStateException();
		else
			return serviceControlMXBean;
	}

	public RtspMediaServerConfigurationMXBean getServiceConfigurationMXBean() {
		if ((getClientStatus() != RmmClientStatus.ONLINE) || (serviceConfigMXBean == null))
			throw new IllegalStateException();
		else
			return serviceConfigMXBean;
	}

}
