/*
 * Discovers management clients by browsing an RMI registry at the host and port of the given URI.
 * For each binding that is a JMX RMI server stub, it opens a temporary JMX connection, queries the
 * MBeans of the known groups and picks the client class whose known object name has the same type
 * key. When that connection or query fails, it guesses the class from substrings of the bind name
 * and creates a client without a stub, which starts in the ZOMBIE status. The temporary connector
 * is closed in every case, and each created client later opens its own connection through connect.
 */
package com.dorlatro.api.rmm.jmx;

import java.io.IOException;
import java.net.URI;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.remote.rmi.RMIConnector;
import javax.management.remote.rmi.RMIServer;
import javax.management.remote.rmi.RMIServerImpl_Stub;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RMM registry based on RMI.
 *
 */
class RmiRmmRegistry implements RmmRegistry {

	private static Logger logger = LoggerFactory.getLogger(RmiRmmRegistry.class);

	/**
	 * All the client classes shown build their object names with a type key, so this key alone
	 * decides which client class a found MBean maps to.
	 */
	private static final String KEY_TYPE = "type";

	private URI registryUri;
	/**
	 * One list instance is cleared at the start of every getRmmClients call and then returned, so
	 * a list obtained from an earlier call changes on the next call.
	 */
	private List<RmmClient> clientList;

	/**
	 * Constructs a new RMI RMM registry instance.
	 * 
	 * @param registryUrl
	 * The common registry URI
	 */
	public RmiRmmRegistry(URI registryUrl) {
		super();
		this.registryUri = registryUrl;
		this.clientList = new LinkedList<RmmClient>();
	}

	/**
	 * @see com.dorlatro.api.rmm.jmx.RmmRegistry#getRmmClients()
	 */
	@Override
	public List<RmmClient> getRmmClients() {
		// Clearing first means the result holds only the clients found in this pass; if the
		// registry cannot be located, the empty list is returned after logging.
		this.clientList.clear();
		Registry registry;
		try {
			// Only the host and port of the URI are used. LocateRegistry.getRegistry does not
			// contact the host, so an unreachable registry usually fails later at registry.list(),
			// in the outer catch.
			registry = LocateRegistry.getRegistry(registryUri.getHost(),
					registryUri.getPort());
		} catch (RemoteException e) {
			logger.error("Cannot locate registry at: " + registryUri, e);
			return this.clientList;
		}
		try {
			// iterate through all RMM client bindings
			for (String bindName : registry.list()) {
				Remote o = null;
				try {
					// A binding removed between list and lookup raises NotBoundException and is
					// skipped without logging; other remote failures are logged and skipped.
					o = registry.lookup(bindName);
					// some registries can also contain other objects :(
				} catch (NotBoundException e) {
					continue;
				} catch (RemoteException e) {
					logger.warn("Cannot look up binding: " + bindName, e);
					continue;
				}

				// The class is compared exactly, so only objects of class RMIServerImpl_Stub are
				// examined; subclasses and any other bound objects are ignored.
				if (o.getClass().equals(RMIServerImpl_Stub.class)) {
					RMIServer rs = (RMIServer) o;
					// The null environment is passed to the connector. This connector only serves
					// discovery and is closed in the finally block; each created client keeps the
					// stub rs and connects on its own.
					RMIConnector rc = new RMIConnector(rs, null);
					try {
						rc.connect();
						MBeanServerConnection mc = rc
								.getMBeanServerConnection();
						// DaemonControl group MBeans are tried first. The ServiceConfiguration
						// group is queried only when none exist, and that is the case the cockpit
						// branch matches against.
						Set<ObjectInstance> mbSet = mc.queryMBeans(
								new ObjectName(
										RmmJmxConstants.JMX_DAEMON_CONTROL_FILTER),
								null);
						if (mbSet.isEmpty()) {
							mbSet = mc.queryMBeans(
									new ObjectName(
											RmmJmxConstants.JMX_SERVICE_CONFIGURATION_FILTER),
									null);
						}
						// One client is added per matching MBean. For example,
						// com.dorlatro:group=DaemonControl,type=RecordingServiceDaemon has the
						// type RecordingServiceDaemon, which equals the type of
						// RecordingServiceRmmClient.getDaemonControlObjectName(), so a
						// RecordingServiceRmmClient is added with this bind name and stub. MBeans
						// without a type key, or with a type no branch names, add nothing.
						for (ObjectInstance oi : mbSet) {
							ObjectName on = oi.getObjectName();
							String ot = on.getKeyProperty(KEY_TYPE);
							if (ot == null)
								continue;
							if (ot.equals(AdcMediaServerRmmClient
									.getDaemonControlObjectName()
									.getKeyProperty(KEY_TYPE))) {
								this.clientList.add(new AdcMediaServerRmmClient(bindName, rs));
							} else if (ot
									.equals(AuditHouseKeeperRmmClient
											.getDaemonControlObjectName()
											.getKeyProperty(KEY_TYPE))) {
								this.clientList.add(new AuditHouseKeeperRmmClient(bindName, rs));
							} else if (ot
									.equals(AuditIpcConnectorRmmClient
											.getDaemonControlObjectName()
											.getKeyProperty(KEY_TYPE))) {
								this.clientList.add(new AuditIpcConnectorRmmClient(bindName, rs));
							} else if (ot
									.equals(AuditRestServiceRmmClient
											.getDaemonControlObjectName()
											.getKeyProperty(KEY_TYPE))) {
								this.clientList.add(new AuditRestServiceRmmClient(bindName, rs));
							} else if (ot
									.equals(CfsRestServiceRmmClient
											.getDaemonControlObjectName()
											.getKeyProperty(KEY_TYPE))) {
								this.clientList.add(new CfsRestServiceRmmClient(bindName, rs));
							} else if (ot
									.equals(CockpitRmmClient
											.getConfigurationObjectName()
											.getKeyProperty(KEY_TYPE))) {
								this.clientList.add(new CockpitRmmClient(bindName, rs));
							} else if (ot
									.equals(DbServiceRmmClient
											.getDaemonControlObjectName()
											.getKeyProperty(KEY_TYPE))) {
								this.clientList.add(new DbServiceRmmClient(bindName, rs));
							} else if (ot
									.equals(MonitoringServiceRmmClient
											.getDaemonControlObjectName()
											.getKeyProperty(KEY_TYPE))) {
								this.clientList.add(new MonitoringServiceRmmClient(bindName, rs));
							} else if (ot
									.equals(MedrepoArchiveConnectorRmmClient
											.getDaemonControlObjectName()
											.getKeyProperty(KEY_TYPE))) {
								this.clientList.add(new MedrepoArchiveConnectorRmmClient(bindName, rs));
							} else if (ot
									.equals(MedrepoHouseKeeperRmmClient
											.getDaemonControlObjectName()
											.getKeyProperty(KEY_TYPE))) {
								this.clientList.add(new MedrepoHouseKeeperRmmClient(bindName, rs));
							} else if (ot
									.equals(MedrepoIpcConnectorRmmClient
											.getDaemonControlObjectName()
											.getKeyProperty(KEY_TYPE))) {
								this.clientList.add(new MedrepoIpcConnectorRmmClient(bindName, rs));
							} else if (ot
									.equals(MetaDataRestServiceRmmClient
											.getDaemonControlObjectName()
											.getKeyProperty(KEY_TYPE))) {
								this.clientList.add(new MetaDataRestServiceRmmClient(bindName, rs));
							} else if (ot
									.equals(RecordingServiceRmmClient
											.getDaemonControlObjectName()
											.getKeyProperty(KEY_TYPE))) {
								this.clientList.add(new RecordingServiceRmmClient(bindName, rs));
							} else if (ot
									.equals(ProfileRestServiceRmmClient
											.getDaemonControlObjectName()
											.getKeyProperty(KEY_TYPE))) {
								this.clientList.add(new ProfileRestServiceRmmClient(bindName, rs));
							} else if (ot
									.equals(RtpMediaServerRmmClient
											.getDaemonControlObjectName()
											.getKeyProperty(KEY_TYPE))) {
								this.clientList.add(new RtpMediaServerRmmClient(bindName, rs));
							} else if (ot
									.equals(RtspMediaServerRmmClient
											.getDaemonControlObjectName()
											.getKeyProperty(KEY_TYPE))) {
								this.clientList.add(new RtspMediaServerRmmClient(bindName, rs));
							} else if (ot
									.equals(SipMediaServerRmmClient
											.getDaemonControlObjectName()
											.getKeyProperty(KEY_TYPE))) {
								this.clientList.add(new SipMediaServerRmmClient(bindName, rs));
							} else if (ot
									.equals(VrpMediaServerRmmClient
											.getDaemonControlObjectName()
											.getKeyProperty(KEY_TYPE))) {
								this.clientList.add(new VrpMediaServerRmmClient(bindName, rs));
							}
						}
					} catch (IOException e) {
						// Reached when connect, getMBeanServerConnection or queryMBeans fails. The
						// class is chosen by the first substring in this order that the bind name
						// contains, and a name containing none of them adds nothing. The client
						// gets no stub, so it starts as ZOMBIE and its connect throws.
						if (bindName.indexOf("trvr.adcms") >= 0) {
							this.clientList.add(new AdcMediaServerRmmClient(bindName));
						} else if (bindName.indexOf("trvr.arhk") >= 0) {
							this.clientList.add(new AuditHouseKeeperRmmClient(bindName));
						} else if (bindName.indexOf("trvr.aric") >= 0) {
							this.clientList.add(new AuditIpcConnectorRmmClient(bindName));
						} else if (bindName.indexOf("trvr.arrs") >= 0) {
							this.clientList.add(new AuditRestServiceRmmClient(bindName));
						} else if (bindName.indexOf("trvr.cfsrs") >= 0) {
							this.clientList.add(new CfsRestServiceRmmClient(bindName));
						} else if (bindName.indexOf("trvr.cockpit") >= 0) {
							this.clientList.add(new CockpitRmmClient(bindName));
						} else if (bindName.indexOf("trvr.db") >= 0) {
							this.clientList.add(new DbServiceRmmClient(bindName));
						} else if (bindName.indexOf("trvr.mrac") >= 0) {
							this.clientList.add(new MedrepoArchiveConnectorRmmClient(bindName));
						} else if (bindName.indexOf("trvr.mrhk") >= 0) {
							this.clientList.add(new MedrepoHouseKeeperRmmClient(bindName));
						} else if (bindName.indexOf("trvr.mric") >= 0) {
							this.clientList.add(new MedrepoIpcConnectorRmmClient(bindName));
						} else if (bindName.indexOf("trvr.mrrs") >= 0) {
							this.clientList.add(new MetaDataRestServiceRmmClient(bindName));
						} else if (bindName.indexOf("trvr.mms") >= 0) {
							this.clientList.add(new MonitoringServiceRmmClient(bindName));
						} else if (bindName.indexOf("trvr.mrs") >= 0) {
							this.clientList.add(new RecordingServiceRmmClient(bindName));
						} else if (bindName.indexOf("trvr.rtpms") >= 0) {
							this.clientList.add(new RtpMediaServerRmmClient(bindName));
						} else if (bindName.indexOf("trvr.rtspms") >= 0) {
							this.clientList.add(new RtspMediaServerRmmClient(bindName));
						} else if (bindName.indexOf("trvr.sipms") >= 0) {
							this.clientList.add(new SipMediaServerRmmClient(bindName));
						} else if (bindName.indexOf("trvr.vrpms") >= 0) {
							this.clientList.add(new VrpMediaServerRmmClient(bindName));
						}
					} catch (MalformedObjectNameException e) {
						// should never happen, ignore it
					} finally {
						try {
							// Close is attempted even after a failed connect, and its errors are
							// ignored because the connector only served to inspect the MBeans.
							rc.close();
						} catch (IOException e) {
						}
					}
				}
			}
		} catch (RemoteException e) {
			// Lookup and connection failures are handled inside the loop, so only registry.list()
			// reaches this catch, and the list returned then is empty.
			logger.error("Cannot browse registry at: " + registryUri, e);
		}
		return this.clientList;
	}

}
