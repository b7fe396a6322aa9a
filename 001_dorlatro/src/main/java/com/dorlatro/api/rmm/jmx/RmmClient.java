package com.dorlatro.api.rmm.jmx;

import java.io.IOException;

import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnector;
import javax.management.remote.rmi.RMIConnector;
import javax.management.remote.rmi.RMIServer;

/**
 * Remote Management Module (RMM) JMX Client.
 * 
 *
 */
public class RmmClient {

	private String bindName;
	private RMIServer jmxRmiServer;

	protected RmmClientStatus clientStatus;
	protected JMXConnector jmxConnector;
	protected MBeanServerConnection mbeanServerConnection;

	/**
	 * Called when connect(..) is invoke successfully.
	 * <p>
	 * This implementation does nothing. If needed, a subclass will overwrite
	 * this method.
	 * 
	 * @throws IOException
	 */
	protected void onConnect() throws IOException {
		// nothing to do
	}
	
	/**
	 * Called after disconnect(..) is invoked successfully.
	 * <p>
	 * This implementation does nothing. If needed, a subclass will overwrite
	 * this method.
	 */
	protected void onDisconnect() {
		// nothing to do
	}

	/**
	 * Constructs a new JMX RMM client instance.
	 * 
	 * @param bindName
	 *            The bind name within the RMI registry
	 * @param jmxRmiServer
	 *            The JMX RMI server stub instance
	 */
	protected RmmClient(String bindName, RMIServer jmxRmiServer) {
		super();
		this.bindName = bindName;
		this.jmxRmiServer = jmxRmiServer;
		// A client built without a stub stays ZOMBIE, because connect() always throws for it.
		this.clientStatus = this.jmxRmiServer != null ? RmmClientStatus.OFFLINE
				: RmmClientStatus.ZOMBIE;
		this.jmxConnector = null;
	}

	/**
	 * @return The bind name within the RMI registry.
	 */
	public String getBindName() {
		return this.bindName;
	}

	/**
	 * @return The current status of this JMX RMM client.
	 */
	public RmmClientStatus getClientStatus() {
		return this.clientStatus;
	}

	/**
	 * Method to connect to the RMI JMX server stub associated with the RMM
	 * client. This method can only be successfully invoked when the client is
	 * in {@code OFFLINE} state.
	 * 
	 * @throws IOException
	 * The JMX client cannot connect to the JMX server.
	 */
	public void connect() throws IOException {
		switch (this.clientStatus) {
		case OFFLINE:
			// A new connector is made on each connect, so a client can reconnect after
			// disconnect().
			this.jmxConnector = new RMIConnector(this.jmxRmiServer, null);
			this.jmxConnector.connect();
			try {
				this.mbeanServerConnection = this.jmxConnector
						.getMBeanServerConnection();
			} catch (IOException e) {
				// at this point the connector must be closed
				this.jmxConnector.close();
				throw e;
			}
			// Status must be ONLINE before onConnect() runs. disconnect() acts only in ONLINE, so
			// otherwise the cleanup after a failing onConnect() would leave the connector open.
			this.clientStatus = RmmClientStatus.ONLINE;
			// invoke onConnect
			try {
				onConnect();
			} catch (IOException e) {
				this.disconnect(); // close the JMX RMI client
				throw e;
			}
			break;
		case ZOMBIE:
			throw new IOException(
					"JMX RMI server is not available");
		// Calling connect() while already ONLINE does nothing.
		default: // we just ignore it
			break;
		}
	}

	/**
	 * Method to disconnect to the RMI JMX server stub associated with the RMM
	 * client. This method can only be successfully invoked when the client is
	 * in {@code ONLINE} state.
	 */
	public void disconnect() {
		switch (this.clientStatus) {
		case ONLINE:
			// Close errors are ignored so the client always ends up OFFLINE and can connect again.
			try {
				this.jmxConnector.close();
			} catch (IOException e) {
				// ignored
			}
			this.mbeanServerConnection = null;
			this.jmxConnector = null;
			this.clientStatus = RmmClientStatus.OFFLINE;
			// invoke onDisconnect
			onDisconnect();
			
			break;
		// OFFLINE and ZOMBIE clients are left unchanged.
		default: // we just ignore it
			break;
		}
	}
}
