/*
 * Builds and runs an embedded SIP media server from the SIP settings in the embedded database,
 * also reading the RTSP server settings for the RTSP endpoint the SIP server is given. init checks
 * the SIP and RTP bind addresses against the host's interfaces and fills a configuration with
 * ports, trace flags, NAT public endpoints and IPC topics. startProcessing starts a server from
 * that configuration, and stopProcessing terminates it and waits for active sessions to finish.
 * Calls are expected in the order init, startProcessing, stopProcessing, fini, and fini makes
 * later starts no-ops until init runs again.
 */
package com.talnetix.dom.telephony.genv.ni;

import com.talnetix.base.settings.InetInterface;
import com.talnetix.base.settings.RecordingServiceProviderSettings;
import com.talnetix.base.settings.RtspMediaServerSettings;
import com.talnetix.base.settings.SipMediaServerSettings;
import com.talnetix.base.settings.db.EmbeddedDB;
import com.talnetix.dom.telephony.genv.GenVProviderConstants;
import com.talnetix.tech.util.FileMgr;
import com.dorlatro.appliance.sipms.SipMediaServer;
import com.dorlatro.appliance.sipms.SipMediaServerConfiguration;
import com.dorlatro.appliance.sipms.SipMediaServerProperties;
import com.dorlatro.license.tral.ActivationLicense;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenVSipmsConnector implements GenVConnector {
	private static Logger logger = LoggerFactory.getLogger("com.talnetix.dom.telephony.genv");
	
	/**
	 * Null when not initialised, disabled or finalised, in which case startProcessing skips.
	 */
	private SipMediaServerConfiguration appConfig = null;
	private SipMediaServer sipMediaServer = null; 
	
	@Override
	public void init(GenVConnectorContext conContext) {
		// A server that is already running is not reconfigured.
		if (sipMediaServer != null) {
			return;
		}
		logger.info("GenV SIPMS initialising ... ");
		
		RecordingServiceProviderSettings rsps = EmbeddedDB.getInstance().getRecordingServiceProviderSettings();
		SipMediaServerSettings smss = rsps.getSipMediaServer();
		RtspMediaServerSettings rmss = rsps.getRtspMediaServer();
		// Only the SIP enabled flag is checked here; the RTSP settings are read whether or not
		// that server is enabled.
		if (!smss.isEnabled()) {
			appConfig = null;
			logger.info("GenV SIPMS disabled");
			return;
		}
		String sipIpAddress = smss.getSipIpAddress();
		String rtpIpAddress = smss.getRtpIpAddress();
		//-- determine whether we can bind to the configured IP addresses
		boolean sipIpMatch = false, rtpIpMatch = false;
		for (int idx = 0; idx < conContext.inetList.size(); idx++) {
			InetInterface inet = conContext.inetList.get(idx);
			if (inet.getIpAddress() != null) {
				if (!sipIpMatch) {
					sipIpMatch = inet.getIpAddress().compareTo(sipIpAddress) == 0;	
				}
				if (!rtpIpMatch) {
					rtpIpMatch = inet.getIpAddress().compareTo(rtpIpAddress) == 0;
				}
			}
			if ((sipIpMatch) && (rtpIpMatch))
				break;
		}
		// An unmatched address is replaced by the address of the last eth1-named interface that
		// has one; if there is none, the configured value stays.
		if (!sipIpMatch) {
			logger.warn("Cannot bind SIP service to " + sipIpAddress + " as it is not one of my IP addresses");
			for (int idx = 0; idx < conContext.inetList.size(); idx++) {
				InetInterface inet = conContext.inetList.get(idx);
				if ((inet.getName().startsWith("eth1")) && (inet.getIpAddress() != null)) {
					sipIpAddress = inet.getIpAddress();
					logger.warn("Binding SIP service to IP of " + inet.getName() + " instead: " + inet.getIpAddress());
				}
			}
		}
		// Resolved independently of the SIP address, so one can fall back while the other keeps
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
		
		String propertiesFile = FileMgr.getTemporaryPath() + "/xml/sipms.properties";
		
		// Any file left at this path by an earlier run is deleted before the properties object is
		// created on it.
		if (FileMgr.fileExists(propertiesFile)) {
			FileMgr.deleteFile(propertiesFile);
		}
		
		SipMediaServerProperties appProperties = new SipMediaServerProperties(propertiesFile);		
		// The activation key is built from the current time and the licensed channel count
		// supplied by the caller.
		ActivationLicense activationLicense = new ActivationLicense(new Date(), null, (short) 0, conContext.licensedChannelCnt);		
		appProperties.setProperty("activation.key", activationLicense.toString());
	
		appConfig = new SipMediaServerConfiguration(appProperties);
		
		appConfig.setSipIp(sipIpAddress);
		appConfig.setSipPort(smss.getSipUdpPort());
		appConfig.setSipTrace(smss.isTraceSignalling());
		
		appConfig.setRtpIp(rtpIpAddress);
		appConfig.setRtpPortBase(smss.getRtpBasePort());
		
		// The RTSP endpoint comes from the RTSP settings as configured, not from the interface
		// check the RTSP connector performs. It uses the NAT address and TCP port when that server
		// uses NAT, and its own address and port otherwise.
		if (rmss.isNatInUse()) {
			appConfig.setRtspIp(rmss.getNatRtspIpAddress());
			appConfig.setRtspPort(rmss.getNatRtspTcpPort()); 
		} else {
			appConfig.setRtspIp(rmss.getRtspIpAddress());
			appConfig.setRtspPort(rmss.getRtspTcpPort());
		}
		
		// Without SIP NAT, the public endpoints are set explicitly to empty addresses and port -1.
		if (smss.isNatInUse()) {
			appConfig.setPublicSipIp(smss.getNatSipIpAddress());
			appConfig.setPublicSipPort(smss.getNatSipUdpPort());
			appConfig.setPublicRtpIp(smss.getNatRtpIpAddress());
			appConfig.setPublicRtpPortBase(smss.getNatRtpBasePort());
		} else {
			appConfig.setPublicSipIp("");
			appConfig.setPublicSipPort(-1);
			appConfig.setPublicRtpIp("");
			appConfig.setPublicRtpPortBase(-1);
		}
		
		appConfig.setIpcUri("embedded:///");
		appConfig.setIpcSessionTopic(GenVProviderConstants.IPC_SESSION_TOPIC);
		// IPC session tracing follows the SIP signalling trace flag.
		appConfig.setIpcSessionTopicTrace(smss.isTraceSignalling());
		appConfig.setIpcAuditTopic(GenVProviderConstants.IPC_AUDIT_TOPIC);
	
		logger.info("GenV SIPMS configuration: " + appProperties);
		logger.info("GenV SIPMS initialised");
	}

	@Override
	public void startProcessing() {
		if (sipMediaServer != null) {
			return;
		}
		
		if (appConfig == null) {
			return;
		}
		logger.info("GenV SIPMS starting ...");
		// The server stays in the field even if isActive reports false, so later startProcessing
		// calls return early until stopProcessing clears it.
		sipMediaServer = new SipMediaServer(appConfig);
		sipMediaServer.start();					
		if (!sipMediaServer.isActive()) {
			logger.error("GenV SIPMS failed to start");
		} else {
			logger.info("GenV SIPMS started");
		}
	}

	@Override
	public void stopProcessing() {
		if (sipMediaServer == null) {
			return;
		}
		logger.info("GenV SIPMS terminating ...");
		// After terminate, the session count is polled once a second until it reaches zero, so
		// this call blocks while sessions remain.
		sipMediaServer.terminate();
		
		// delay until all sessions are complete
		 
		while (sipMediaServer.getActiveSessionCount() > 0) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ex) { }
		}
		// Clearing the field lets init and startProcessing run again, and the kept appConfig is
		// reused if init is not called.
		sipMediaServer = null;
		logger.info("GenV SIPMS done");
	}

	@Override
	public void fini() {
		// After this, startProcessing does nothing until init builds a new configuration.
		appConfig = null;
	}
}
