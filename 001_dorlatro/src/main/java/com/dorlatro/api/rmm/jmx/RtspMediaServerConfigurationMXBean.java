/*
 * Declares the RTSP media server settings as JMX attributes. Under MXBean naming, each get or is
 * method paired with a set method forms one read-write attribute, such as RtspPort from
 * getRtspPort and setRtspPort. The settings cover local RTSP and RTP addresses, their public
 * counterparts, and the IPC endpoint with its session and audit topics.
 */
package com.dorlatro.api.rmm.jmx;

public interface RtspMediaServerConfigurationMXBean {

	String getRtspIp();

	void setRtspIp(String rtspIp);

	int getRtspPort();

	void setRtspPort(int rtspPort);

	boolean isRtspTrace();

	void setRtspTrace(boolean rtspTrace);

	String getRtpIp();

	void setRtpIp(String rtpIp);

	int getRtpPortBase();

	void setRtpPortBase(int rtpPortBase);

	String getPublicRtspIp();

	void setPublicRtspIp(String publicRtspIp);

	int getPublicRtspPort();

	void setPublicRtspPort(int publicRtspPort);

	String getPublicRtpIp();

	void setPublicRtpIp(String publicRtpIp);

	int getPublicRtpPortBase();

	void setPublicRtpPortBase(int publicRtpPortBase);

	String getIpcUri();

	void setIpcUri(String ipcUri);

	String getIpcSessionTopic();

	void setIpcSessionTopic(String ipcSessionTopic);

	String getIpcSessionTopicClientId();

	void setIpcSessionTopicClientId(String ipcSessionTopicClientId);

	boolean isIpcSessionTopicTrace();

	void setIpcSessionTopicTrace(boolean ipcSessionTopicTrace);

	String getIpcAuditTopic();

	void setIpcAuditTopic(String ipcAuditTopic);

	String getIpcAuditTopicClientId();

	void setIpcAuditTopicClientId(String ipcAuditTopicClientId);

	boolean isIpcAuditTopicTrace();

	void setIpcAuditTopicTrace(boolean ipcAuditTopicTrace);

}
