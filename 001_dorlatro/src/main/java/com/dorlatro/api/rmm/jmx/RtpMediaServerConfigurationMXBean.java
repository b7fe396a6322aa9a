package com.dorlatro.api.rmm.jmx;

/**
 * Service configuration MXBean for the RTP Media Server.
 *
 */
public interface RtpMediaServerConfigurationMXBean {

	/**
	 * @return A list of RTP unicast Service-Access-Points.
	 */
	public RtpUnicastSap[] getRtpSaps();

	/**
	 * @param rtpSaps
	 *            A list of RTP unicast Service-Access-Points.
	 */
	public void setRtpSaps(RtpUnicastSap[] rtpSaps);

	/**
	 * @return A list of RTP multicast Service-Access-Points.
	 */
	public RtpMulticastSap[] getRtpMulticastSaps();

	/**
	 * @param rtpMulticastSaps
	 *            A list of RTP multicast Service-Access-Points.
	 */
	public void setRtpMulticastSaps(RtpMulticastSap[] rtpMulticastSaps);

	/**
	 * @return The URI of the IPC endpoint for messaging.
	 */
	public String getIpcUri();

	/**
	 * @param uri The new URI of the IPC endpoint for messaging.
	 */
	public void setIpcUri(String uri);

	/**
	 * @return The IPC topic to receive session signaling messages.
	 */
	public String getIpcSessionTopic();

	/**
	 * @param topic The new IPC topic to receive session signaling messages.
	 */
	public void setIpcSessionTopic(String topic);

	/**
	 * @return The IPC client-id to receive session signaling messages.
	 */
	public String getIpcSessionTopicClientId();

	/**
	 * @param clientId
	 *            The new IPC client-id to receive session signaling messages.
	 */
	public void setIpcSessionTopicClientId(String clientId);

	/**
	 * @return {@code true} if events on the session topic shall be traced.
	 */
	public boolean isIpcSessionTopicTrace();

	/**
	 * @param trace
	 *            New trace option for the session topic.
	 */
	public void setIpcSessionTopicTrace(boolean trace);

	/**
	 * @return The audit event IPC topic.
	 */
	public String getIpcAuditTopic();

	/**
	 * @param topic
	 *            The new audit event IPC topic.
	 */
	public void setIpcAuditTopic(String topic);

	/**
	 * @return The IPC client-id to send audit events.
	 */
	public String getIpcAuditTopicClientId();

	/**
	 * @param clientId
	 *            The new IPC client-id to send audit events.
	 */
	public void setIpcAuditTopicClientId(String clientId);

	/**
	 * @return {@code true} if events on the audit topic are traced.
	 */
	public boolean isIpcAuditTopicTrace();

	/**
	 * @param trace
	 *            The new trace flag for the audit topic.
	 */
	public void setIpcAuditTopicTrace(boolean trace);
}
