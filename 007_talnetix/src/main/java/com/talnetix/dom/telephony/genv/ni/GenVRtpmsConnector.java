/*
 * Builds and runs an embedded RTP media server from the recording settings in the embedded
 * database. init turns each configured RTP stream service into a unicast or multicast access
 * point, checking its address against the host's interfaces, and keeps the resulting
 * configuration. startProcessing creates and starts the server from that configuration, and
 * stopProcessing terminates it and waits for its sessions to end. init must run before
 * startProcessing, or starting does nothing, and fini drops the configuration.
 */
package com.talnetix.dom.telephony.genv.ni;

import com.talnetix.base.settings.InetInterface;
import com.talnetix.base.settings.RecordingServiceProviderSettings;
import com.talnetix.base.settings.RtpStreamServiceSettings;
import com.talnetix.base.settings.RtpType;
import com.talnetix.base.settings.db.EmbeddedDB;
import com.talnetix.dom.telephony.genv.GenVProviderConstants;
import com.talnetix.tech.util.FileMgr;
import com.dorlatro.api.rmm.jmx.RtpExtensionType;
import com.dorlatro.api.rmm.jmx.RtpMulticastSap;
import com.dorlatro.api.rmm.jmx.RtpUnicastSap;
import com.dorlatro.appliance.rtpms.RtpMediaServer;
import com.dorlatro.appliance.rtpms.RtpMediaServerConfiguration;
import com.dorlatro.appliance.rtpms.RtpMediaServerProperties;
import com.dorlatro.license.tral.ActivationLicense;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenVRtpmsConnector implements GenVConnector {	
	private static Logger logger = LoggerFactory.getLogger("com.talnetix.dom.telephony.genv");
	
	/**
	 * Returns the configured address when some interface carries exactly that address. Otherwise
	 * it falls back to the address of an interface named eth1, or keeps the configured address if
	 * there is no such interface.
	 */
	private String getIpAddress(RtpStreamServiceSettings rss, List<InetInterface> inetList) {
		String ipAddress = rss.getIpAddress();
		boolean ipMatch = false;
		for (int idx = 0; idx < inetList.size(); idx++) {
			InetInterface inet = inetList.get(idx);
			if (inet.getIpAddress() != null) {
				if (!ipMatch) {
					// Once a match is found the flag stays true, and the loop ends at the check
					// below.
					ipMatch = inet.getIpAddress().compareTo(ipAddress) == 0;	
				}
			}
			if (ipMatch)
				break;
		}
		if (!ipMatch) {
			logger.warn("Cannot bind RTP service to " + ipAddress + " as it is not one of my IP addresses");
			for (int idx = 0; idx < inetList.size(); idx++) {
				InetInterface inet = inetList.get(idx);
				// There is no break here, so the last matching interface wins: if eth1 and eth1:0
				// both have addresses, the address of eth1:0 is returned.
				if ((inet.getName().startsWith("eth1")) && (inet.getIpAddress() != null)) {
					ipAddress = inet.getIpAddress();
					logger.warn("Binding RTP service to IP of " + inet.getName() + " instead: " + inet.getIpAddress());
				}
			}
		}
		return ipAddress;
	}
	
	/**
	 * Maps an address to the name of the first interface carrying it, because multicast access
	 * points are given an interface name rather than an address.
	 */
	private String getNiName(String ipAddress, List<InetInterface> inetList) {
		for (int idx = 0; idx < inetList.size(); idx++) {
			InetInterface inet = inetList.get(idx);
			if ((inet.getIpAddress() != null) && (inet.getIpAddress().compareTo(ipAddress) == 0)) {
				return inet.getName();
			}
		}
		//-- the IP address should always match one of our network interfaces
		logger.warn(ipAddress + " is not assigned to a network interface, using eth1");
		return "eth1";
	}
	
	/**
	 * Built by init and read by startProcessing; null means not initialised, disabled or
	 * finalised.
	 */
	private RtpMediaServerConfiguration appConfig = null;
	/**
	 * Non-null from startProcessing until stopProcessing, and init and startProcessing use it as a
	 * guard against reconfiguring or starting twice.
	 */
	private RtpMediaServer rtpMediaServer = null;
	
	@Override
	public void init(GenVConnectorContext conContext) {
		if (rtpMediaServer != null) {
			return;
		}
		logger.info("GenV RTPMS initialising ... ");
		
		RecordingServiceProviderSettings rsps = EmbeddedDB.getInstance().getRecordingServiceProviderSettings();
		// When neither stream nor stream-pair services are configured, the configuration stays
		// null so startProcessing does nothing.
		if ((rsps.getRtpStreamServices().isEmpty()) && (rsps.getRtpStreamPairServices().isEmpty())) {
			appConfig = null;
			logger.info("GenV RTPMS disabled");
			return;
		}
		
		String propertiesFile = FileMgr.getTemporaryPath() + "/xml/rtpms.properties";
		
		// Any file left at this path by an earlier run is deleted before the properties object is
		// created on it.
		if (FileMgr.fileExists(propertiesFile)) {
			FileMgr.deleteFile(propertiesFile);
		}
		RtpMediaServerProperties appProperties = new RtpMediaServerProperties(propertiesFile);
		// The activation key is built from the current time and the licensed channel count
		// supplied by the caller.
		ActivationLicense activationLicense = new ActivationLicense(new Date(), null, (short) 0, conContext.licensedChannelCnt);
		appProperties.setProperty("activation.key", activationLicense.toString());
		
		appConfig = new RtpMediaServerConfiguration(appProperties);
		
		List<RtpUnicastSap> rtpSapsList = new ArrayList<RtpUnicastSap>();
		List<RtpMulticastSap> rtpMulticastSapsList = new ArrayList<RtpMulticastSap>();
		
		RtpStreamServiceSettings rss; 
		String ipAddress;
		
		for (Iterator<RtpStreamServiceSettings> itr = rsps.getRtpStreamServices().iterator(); (itr.hasNext());) {
			rss = itr.next();
			ipAddress = getIpAddress(rss, conContext.inetList);
			RtpExtensionType reType = RtpExtensionType.NONE;
			// RTP type values other than these two keep the NONE extension.
			if (rss.getRtpType() == RtpType.HYTERA.getType()) {
				reType = RtpExtensionType.HYTERA;
			} else if (rss.getRtpType() == RtpType.OMNITRONICS.getType()) {
				reType = RtpExtensionType.OMNITRONICS;
			}
			// A service without a multicast address becomes a unicast access point on the resolved
			// local address. Otherwise it becomes a multicast access point bound to the name of
			// the interface that carries that address.
			if (rss.getMulticastAddress() == null) {
				// The vox timeout is multiplied by 1000, so a setting of 5 is passed as 5000.
				RtpUnicastSap rtpSap = new RtpUnicastSap(ipAddress, rss.getUdpPort(), rss.getVoxTimeout() * 1000, 
						rss.getEventsPayloadType(), rss.getNamedEventPayloadType(), rss.getToneEventPayloadType(), reType);			
				rtpSapsList.add(rtpSap);
			} else {				
				String niName = getNiName(ipAddress, conContext.inetList); 
				RtpMulticastSap rtpSap = new RtpMulticastSap(rss.getMulticastAddress(), rss.getUdpPort(), niName, rss.getVoxTimeout() * 1000, 
						rss.getEventsPayloadType(), rss.getNamedEventPayloadType(), rss.getToneEventPayloadType(), reType);			
				rtpMulticastSapsList.add(rtpSap);
			}
		}
		
		// Both arrays are always set, though possibly empty: when every service is multicast, the
		// unicast array has length zero.
		appConfig.setRtpSaps(rtpSapsList.toArray(new RtpUnicastSap[0]));
		appConfig.setRtpMulticastSaps(rtpMulticastSapsList.toArray(new RtpMulticastSap[0]));
		appConfig.setIpcUri("embedded:///");
		appConfig.setIpcSessionTopic(GenVProviderConstants.IPC_SESSION_TOPIC);
		appConfig.setIpcSessionTopicTrace(false);
		appConfig.setIpcAuditTopic(GenVProviderConstants.IPC_AUDIT_TOPIC);
		logger.info("GenV RTPMS configuration: " + appProperties);
		logger.info("GenV RTPMS initialised");
	}

	@Override
	public void startProcessing() {
		if (rtpMediaServer != null) {
			return;
		}
		
		if (appConfig == null) {
			return;
		}	
		logger.info("GenV RTPMS starting ...");
		// The server stays in the field even if isActive reports false, so later startProcessing
		// calls return early until stopProcessing clears it.
		rtpMediaServer = new RtpMediaServer(appConfig);
		rtpMediaServer.start();
		if (!rtpMediaServer.isActive()) {
			logger.error("GenV RTPMS failed to start");
		} else {
			logger.info("GenV RTPMS started");
		}
	}

	@Override
	public void stopProcessing() {
		if (rtpMediaServer == null) {
			return;
		}
		
		logger.info("GenV RTPMS terminating ...");
		// After terminate, the session count is polled once a second until it reaches zero, so
		// this call blocks while sessions remain.
		rtpMediaServer.terminate();

		// delay until all sessions are complete
		 
		while (rtpMediaServer.getActiveSessionCount() > 0) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ex) { }
		}
		// Clearing the field lets init and startProcessing run again; appConfig is kept, so a
		// restart without a new init reuses it.
		rtpMediaServer = null;
		logger.info("GenV RTPMS done");
	}

	@Override
	public void fini() {
		// After this, startProcessing does nothing until init builds a new configuration.
		appConfig = null;
	}
}
