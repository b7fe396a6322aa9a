/*
 * Exposes the RTSP media server settings as a JMX configuration bean, reading and writing typed
 * values through the inherited property accessors under the keys declared in
 * RtspMediaServerProperties. Getters validate each value as it is read and setters validate before
 * writing, so a malformed value is caught on both paths. The four public address and port settings
 * are optional: they are read with a second argument of true, reported as null or -1 when absent,
 * and cleared by writing an empty string. Trace flags are stored as "yes" or "no".
 */
package com.dorlatro.appliance.rtspms;

import com.dorlatro.api.rmm.jmx.RtspMediaServerConfigurationMXBean;
import com.dorlatro.config.ApplicationConfiguration;

public class RtspMediaServerConfiguration
extends ApplicationConfiguration
implements RtspMediaServerConfigurationMXBean {

	/**
	 * The properties object handed to the base class holds the keys that every accessor below
	 * reads and writes.
	 */
	public RtspMediaServerConfiguration(RtspMediaServerProperties appProperties) {
		super(appProperties);
	}

	@Override
	public String getRtspIp() {
		String ip = getAsString(RtspMediaServerProperties.RTSPMS_RTSP_IP);
		validateAsIp(ip);
		return ip;
	}

	/**
	 * Validation runs before setProperty, so if it throws, the stored address is left as it was.
	 */
	@Override
	public void setRtspIp(String ipAddress) {
		validateAsIp(ipAddress);
		setProperty(RtspMediaServerProperties.RTSPMS_RTSP_IP, ipAddress);
	}

	@Override
	public int getRtspPort() {
		int port = getAsUnsignedInt(RtspMediaServerProperties.RTSPMS_RTSP_PORT);
		validateAsPort(port);
		return port;
	}

	@Override
	public void setRtspPort(int port) {
		validateAsPort(port);
		// The port is stored as its decimal text, for example 554 becomes "554".
		setProperty(RtspMediaServerProperties.RTSPMS_RTSP_PORT, ""+port);
	}
	
	@Override
	public boolean isRtspTrace() {
		return getAsBoolean(RtspMediaServerProperties.RTSPMS_RTSP_TRACE);
	}

	@Override
	public void setRtspTrace(boolean rtspTrace) {
		// Booleans are written as "yes" or "no", matching the "no" trace defaults in
		// RtspMediaServerProperties; turning that text back into a boolean is left to
		// getAsBoolean.
		setProperty(RtspMediaServerProperties.RTSPMS_RTSP_TRACE, (rtspTrace)?"yes":"no");
	}

	@Override
	public String getRtpIp() {
		String ip = getAsString(RtspMediaServerProperties.RTSPMS_RTP_IP);
		validateAsIp(ip);
		return ip;
	}

	@Override
	public void setRtpIp(String ipAddress) {
		validateAsIp(ipAddress);
		setProperty(RtspMediaServerProperties.RTSPMS_RTP_IP, ipAddress);
	}

	@Override
	public int getRtpPortBase() {
		int port = getAsUnsignedInt(RtspMediaServerProperties.RTSPMS_RTP_PORT_BASE);
		validateAsPort(port);
		return port;
	}

	@Override
	public void setRtpPortBase(int portBase) {
		validateAsPort(portBase);
		setProperty(RtspMediaServerProperties.RTSPMS_RTP_PORT_BASE, ""+portBase);
	}
	
	@Override
	public String getPublicRtspIp() {
		// The second argument marks the key as optional: a null result skips validation and is
		// returned to the caller as it is.
		String ip = getAsString(RtspMediaServerProperties.RTSPMS_PUBLIC_RTSP_IP, true);
		if (ip != null) { validateAsIp(ip); }
		return ip;
	}

	@Override
	public void setPublicRtspIp(String ipAddress) {
		// A null, empty or all-whitespace address clears the setting by storing "", the same value
		// the property defaults give it; for example "  " is stored as "" without being validated.
		if ((ipAddress == null) || "".compareTo(ipAddress.trim()) == 0) {
			setProperty(RtspMediaServerProperties.RTSPMS_PUBLIC_RTSP_IP, "");
		} else {
			validateAsIp(ipAddress);
			setProperty(RtspMediaServerProperties.RTSPMS_PUBLIC_RTSP_IP, ipAddress);
		}
	}

	@Override
	public int getPublicRtspPort() {
		Integer port = getAsUnsignedInt(RtspMediaServerProperties.RTSPMS_PUBLIC_RTSP_PORT, true);
		// An absent value is reported as -1, the same sentinel that setPublicRtspPort treats as a
		// request to clear the key.
		if (port == null) { return -1; }
		validateAsPort(port);
		return port;
	}

	@Override
	public void setPublicRtspPort(int port) {
		// Any negative port, not only -1, clears the key by storing ""; 0 and above are validated
		// and then stored as decimal text.
		if (port < 0) {
			setProperty(RtspMediaServerProperties.RTSPMS_PUBLIC_RTSP_PORT, "");
		} else {
			validateAsPort(port);
			setProperty(RtspMediaServerProperties.RTSPMS_PUBLIC_RTSP_PORT, ""+port);
		}
	}
	
	@Override
	public String getPublicRtpIp() {
		String ip = getAsString(RtspMediaServerProperties.RTSPMS_PUBLIC_RTP_IP, true);
		if (ip != null) { validateAsIp(ip); }
		return ip;
	}

	@Override
	public void setPublicRtpIp(String ipAddress) {
		if ((ipAddress == null) || "".compareTo(ipAddress.trim()) == 0) {
			setProperty(RtspMediaServerProperties.RTSPMS_PUBLIC_RTP_IP, "");
		} else {
			validateAsIp(ipAddress);
			setProperty(RtspMediaServerProperties.RTSPMS_PUBLIC_RTP_IP, ipAddress);
		}
	}

	@Override
	public int getPublicRtpPortBase() {
		Integer port = getAsUnsignedInt(RtspMediaServerProperties.RTSPMS_PUBLIC_RTP_PORT_BASE, true);
		if (port == null) { return -1; }
		validateAsPort(port);
		return port;
	}

	@Override
	public void setPublicRtpPortBase(int portBase) {
		if (portBase < 0) {
			setProperty(RtspMediaServerProperties.RTSPMS_PUBLIC_RTP_PORT_BASE, "");
		} else {
			validateAsPort(portBase);
			setProperty(RtspMediaServerProperties.RTSPMS_PUBLIC_RTP_PORT_BASE, ""+portBase);
		}
	}
	
	@Override
	public String getIpcUri() {
		String uri = getAsString(RtspMediaServerProperties.RTSPMS_IPC_URI);
		validateAsUri(uri);
		return uri;
	}

	@Override
	public void setIpcUri(String uri) {
		// The URI must pass validateAsUri on write as well as on read.
		validateAsUri(uri);
		setProperty(RtspMediaServerProperties.RTSPMS_IPC_URI, uri);		
	}

	@Override
	public String getIpcSessionTopic() {
		String topic = getAsString(RtspMediaServerProperties.RTSPMS_IPC_SESSION_TOPIC);
		// Topic names and client ids go through validateAsId on both read and write.
		validateAsId(topic);
		return topic;
	}

	@Override
	public void setIpcSessionTopic(String topic) {
		validateAsId(topic);
		setProperty(RtspMediaServerProperties.RTSPMS_IPC_SESSION_TOPIC, topic);
	}

	@Override
	public String getIpcSessionTopicClientId() {
		String id = getAsString(RtspMediaServerProperties.RTSPMS_IPC_SESSION_TOPIC_CLIENT_ID);
		validateAsId(id);
		return id;
	}

	@Override
	public void setIpcSessionTopicClientId(String id) {
		validateAsId(id);
		setProperty(RtspMediaServerProperties.RTSPMS_IPC_SESSION_TOPIC_CLIENT_ID, id);
	}
	
	@Override
	public boolean isIpcSessionTopicTrace() {
		return getAsBoolean(RtspMediaServerProperties.RTSPMS_IPC_SESSION_TOPIC_TRACE);
	}

	@Override
	public void setIpcSessionTopicTrace(boolean ipcTrace) {
		setProperty(RtspMediaServerProperties.RTSPMS_IPC_SESSION_TOPIC_TRACE, (ipcTrace)?"yes":"no");
	}

	@Override
	public String getIpcAuditTopic() {
		String topic = getAsString(RtspMediaServerProperties.RTSPMS_IPC_AUDIT_TOPIC);
		validateAsId(topic);
		return topic;
	}

	@Override
	public void setIpcAuditTopic(String topic) {
		validateAsId(topic);
		setProperty(RtspMediaServerProperties.RTSPMS_IPC_AUDIT_TOPIC, topic);
	}

	@Override
	public String getIpcAuditTopicClientId() {
		String id = getAsString(RtspMediaServerProperties.RTSPMS_IPC_AUDIT_TOPIC_CLIENT_ID);
		validateAsId(id);
		return id;
	}

	@Override
	public void setIpcAuditTopicClientId(String id) {
		validateAsId(id);
		setProperty(RtspMediaServerProperties.RTSPMS_IPC_AUDIT_TOPIC_CLIENT_ID, id);
	}
	
	@Override
	public boolean isIpcAuditTopicTrace() {
		return getAsBoolean(RtspMediaServerProperties.RTSPMS_IPC_AUDIT_TOPIC_TRACE);
	}

	@Override
	public void setIpcAuditTopicTrace(boolean ipcTrace) {
		setProperty(RtspMediaServerProperties.RTSPMS_IPC_AUDIT_TOPIC_TRACE, (ipcTrace)?"yes":"no");
	}
	
}
