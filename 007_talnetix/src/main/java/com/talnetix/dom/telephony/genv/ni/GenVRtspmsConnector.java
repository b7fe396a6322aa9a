/*
 * Builds and runs an embedded RTSP media server from the RTSP settings in the embedded database.
 * init checks the RTSP and RTP bind addresses against the host's interfaces, then writes ports,
 * trace flags, optional NAT public endpoints and IPC topics into a configuration and keeps it.
 * startProcessing starts a server from that configuration, and stopProcessing terminates it and
 * waits for its sessions to end. init must come before startProcessing, and fini clears the
 * configuration so a later start is skipped.
 */
package com.talnetix.dom.telephony.genv.ni;

import com.talnetix.base.settings.InetInterface;
import com.talnetix.base.settings.RecordingServiceProviderSettings;
import com.talnetix.base.settings.RtspMediaServerSettings;
import com.talnetix.base.settings.db.EmbeddedDB;
import com.talnetix.dom.telephony.genv.GenVProviderConstants;
import com.talnetix.tech.util.FileMgr;
import com.dorlatro.appliance.rtspms.RtspMediaServer;
import com.dorlatro.appliance.rtspms.RtspMediaServerConfiguration;
import com.dorlatro.appliance.rtspms.RtspMediaServerProperties;
import com.dorlatro.license.tral.ActivationLicense;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenVRtspmsConnector implements GenVConnector {
	private static Logger logger = LoggerFactory.getLogger("com.talnetix.dom.telephony.genv");	
		
	/**
	 * Null when not initialised, disabled or finalised, in which case startProcessing skips.
	 */
	private RtspMediaServerConfiguration appConfig = null;
	private RtspMediaServer rtspMediaServer = null;
	
	@Override
	public void init(GenVConnectorContext conContext) {
		// A server that is already running is not reconfigured.
		if (rtspMediaServer != null) {
			return;
		}
		logger.info("GenV RTSPMS initialising ... ");
				
		RecordingServiceProviderSettings rsps = EmbeddedDB.getInstance().getRecordingServiceProviderSettings();
		RtspMediaServerSettings rmss = rsps.getRtspMediaServer();
		// Disabled settings leave no configuration, so startProcessing becomes a no-op.
		if (!rmss.isEnabled()) {
			appConfig = null;
			logger.info("GenV RTSPMS disabled");
			return;
		}
		String rtspIpAddress = rmss.getRtspIpAddress();
		String rtpIpAddress = rmss.getRtpIpAddress();
		//-- determine whether we can bind to the configured IP addresses
		boolean rtspIpMatch = false, rtpIpMatch = false;
		for (int idx = 0; idx < conContext.inetList.size(); idx++) {
			InetInterface inet = conContext.inetList.get(idx);
			if (inet.getIpAddress() != null) {
				if (!rtspIpMatch) {
					rtspIpMatch = inet.getIpAddress().compareTo(rtspIpAddress) == 0;	
				}
				if (!rtpIpMatch) {
					rtpIpMatch = inet.getIpAddress().compareTo(rtpIpAddress) == 0;
				}
			}
			if ((rtspIpMatch) && (rtpIpMatch))
				break;
		}
		// An unmatched address is replaced by the address of the last eth1-named interface that
		// has one; if there is no such interface, the configured value stays.
		if (!rtspIpMatch) {
			logger.warn("Cannot bind RTSP service to " + rtspIpAddress + " as it is not one of my IP addresses");
			for (int idx = 0; idx < conContext.inetList.size(); idx++) {
				InetInterface inet = conContext.inetList.get(idx);
				if ((inet.getName().startsWith("eth1")) && (inet.getIpAddress() != null)) {
					rtspIpAddress = inet.getIpAddress();
					logger.warn("Binding RTSP service to IP of " + inet.getName() + " instead: " + inet.getIpAddress());
				}
			}
		}
		// Resolved separately from the RTSP address, so one can fall back while the other keeps
		// its configured value.
		if (!rtpIpMatch) {
			logger.warn("Cannot bind RTP services to " + rtpIpAddress + " as it is not one of my IP addresses");
			for (int idx = 0; idx < conContext.inetList.size(); idx++) {
				InetInterface inet = conContext.inetList.get(idx);
				if ((inet.getName().startsWith("eth1")) && (inet.getIpAddress() != null)) {
					rtpIpAddress = inet.getIpAddress();
					logger.warn("Binding RTP services to IP of " + inet.getName() + " instead: " + inet.getIpAddress());
				}
			}
		}
		
		String propertiesFile = FileMgr.getTemporaryPath() + "/xml/rtspms.properties";
		
		// Any file left at this path by an earlier run is deleted before the properties object is
		// created on it.
		if (FileMgr.fileExists(propertiesFile)) {
			FileMgr.deleteFile(propertiesFile);
		}
		
		RtspMediaServerProperties appProperties = new RtspMediaServerProperties(propertiesFile);		
		// The activation key is built from the current time and the licensed channel count
		// supplied by the caller.
		ActivationLicense activationLicense = new ActivationLicense(new Date(), null, (short) 0, conContext.licensedChannelCnt);
		
		appProperties.setProperty("activation.key", activationLicense.toString());
		
		appConfig = new RtspMediaServerConfiguration(appProperties);			
		
		appConfig.setRtspIp(rtspIpAddress);
		appConfig.setRtspPort(rmss.getRtspTcpPort());
		appConfig.setRtspTrace(rmss.isTraceSignalling());
		
		appConfig.setRtpIp(rtpIpAddress);
		appConfig.setRtpPortBase(rmss.getRtpBasePort());
		
		// Without NAT, the public endpoints are set explicitly to empty addresses and port -1.
		if (rmss.isNatInUse()) {
			appConfig.setPublicRtspIp(rmss.getNatRtspIpAddress());
			appConfig.setPublicRtspPort(rmss.getNatRtspTcpPort());
			appConfig.setPublicRtpIp(rmss.getNatRtpIpAddress());
			appConfig.setPublicRtpPortBase(rmss.getNatRtpBasePort());
		} else {
			appConfig.setPublicRtspIp("");
			appConfig.setPublicRtspPort(-1);
			appConfig.setPublicRtpIp("");
			appConfig.setPublicRtpPortBase(-1);		
		}
		
		appConfig.setIpcUri("embedded:///");
		appConfig.setIpcSessionTopic(GenVProviderConstants.IPC_SESSION_TOPIC);
		// IPC session tracing follows the same signalling trace flag as RTSP tracing.
		appConfig.setIpcSessionTopicTrace(rmss.isTraceSignalling());
		appConfig.setIpcAuditTopic(GenVProviderConstants.IPC_AUDIT_TOPIC);
		
		logger.info("GenV RTSPMS configuration: " + appProperties);
		logger.info("GenV RTSPMS initialised");
	}

	@Override
	public void startProcessing() {
		if (rtspMediaServer != null) {
			return;
		}
		
		if (appConfig == null) {
			return;
		}
		logger.info("GenV RTSPMS starting ...");
		// The server stays in the field even if isActive reports false, so later startProcessing
		// calls return early until stopProcessing clears it.
		rtspMediaServer = new RtspMediaServer(appConfig);
		rtspMediaServer.start();
		if (!rtspMediaServer.isActive()) {
			logger.error("GenV RTSPMS failed to start");
		} else {
			logger.info("GenV RTSPMS started");
		}
	}

	@Override
	public void stopProcessing() {
		if (rtspMediaServer == null) {
			return;
		}
		
		logger.info("GenV RTSPMS terminating ...");
		// After terminate, the session count is polled once a second until it reaches zero, so
		// this call blocks while sessions remain.
		rtspMediaServer.terminate();

		// delay until all sessions are complete
		 
		while (rtspMediaServer.getActiveSessionCount() > 0) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ex) { }
		}
		// Clearing the field lets init and startProcessing run again, and the kept appConfig is
		// reused if init is not called.
		rtspMediaServer = null;
		logger.info("GenV RTSPMS done");
	}

	@Override
	public void fini() {
		// After this, startProcessing does nothing until init builds a new configuration.
		appConfig = null;
	}
}
