/*
 * Declares the property keys and default values for the RTSP media server, and tells the base
 * properties class how to seed defaults and how to lay out the properties file. initDefaults
 * writes a default for every key declared here before handing over to the superclass. getLayout
 * fixes the order in which keys appear, grouped by spacer entries. RtspMediaServerConfiguration
 * reads and writes these same keys.
 */
package com.dorlatro.appliance.rtspms;

import com.dorlatro.config.ApplicationProperties;
import com.dorlatro.config.PropertyFileLayout;

public class RtspMediaServerProperties extends ApplicationProperties {

	private static final long serialVersionUID = 7781880107771742139L;
	
	// RTSP server IP address and port
	public static final String RTSPMS_RTSP_IP = "rtspms.rtsp.ip";
	public static final String RTSPMS_RTSP_PORT = "rtspms.rtsp.port";

	// RTSP trace setting
	public static final String RTSPMS_RTSP_TRACE = "rtspms.rtsp.trace";

	// RTSP default values
	public static final String RTSPMS_RTSP_IP_VALUE = "127.0.0.1";
	/**
	 * Defaults are kept as strings because initDefaults stores them with setProperty; the
	 * configuration getters parse ports and flags out of this text.
	 */
	public static final String RTSPMS_RTSP_PORT_VALUE = "554";
	public static final String RTSPMS_RTSP_TRACE_VALUE = "no";
	
	// RTP server IP address and base port
	public static final String RTSPMS_RTP_IP = "rtspms.rtp.ip";
	public static final String RTSPMS_RTP_PORT_BASE = "rtspms.rtp.port.base";

	// RTP default values
	public static final String RTSPMS_RTP_IP_VALUE = "192.168.2.100";
	public static final String RTSPMS_RTP_PORT_BASE_VALUE = "6800";

	// Public RTSP server IP address and port
	public static final String RTSPMS_PUBLIC_RTSP_IP = "rtspms.public.rtsp.ip";
	public static final String RTSPMS_PUBLIC_RTSP_PORT = "rtspms.public.rtsp.port";

	// Public RTP server IP address and base port
	public static final String RTSPMS_PUBLIC_RTP_IP = "rtspms.public.rtp.ip";
	public static final String RTSPMS_PUBLIC_RTP_PORT_BASE = "rtspms.public.rtp.port.base";

	// Public RTSP default values
	public static final String RTSPMS_PUBLIC_RTSP_IP_VALUE = "";
	/**
	 * The four public settings default to empty, which is also what the configuration setters
	 * write when one is cleared, so a fresh file and a cleared setting hold the same value.
	 */
	public static final String RTSPMS_PUBLIC_RTSP_PORT_VALUE = "";
	public static final String RTSPMS_PUBLIC_RTP_IP_VALUE = "";
	public static final String RTSPMS_PUBLIC_RTP_PORT_BASE_VALUE = "";
	
	// IPC properties
	public static final String RTSPMS_IPC_URI = "rtspms.ipc.uri";
	public static final String RTSPMS_IPC_URI_VALUE = "kafka://127.0.0.1:2191";

	/**
	 * Key for the session topic name; the matching _VALUE constants below supply the defaults, and
	 * the configuration class checks each of these values with validateAsId.
	 */
	public static final String RTSPMS_IPC_SESSION_TOPIC = "rtspms.ipc.session.topic";
	public static final String RTSPMS_IPC_SESSION_TOPIC_CLIENT_ID = "rtspms.ipc.session.topic.client.id";
	public static final String RTSPMS_IPC_SESSION_TOPIC_TRACE = "rtspms.ipc.session.topic.trace";

	public static final String RTSPMS_IPC_SESSION_TOPIC_VALUE = "applianceSessionTopic";
	public static final String RTSPMS_IPC_SESSION_TOPIC_CLIENT_ID_VALUE = "rtspmsSessionTopicClient";
	public static final String RTSPMS_IPC_SESSION_TOPIC_TRACE_VALUE = "no";

	public static final String RTSPMS_IPC_AUDIT_TOPIC = "rtspms.ipc.audit.topic";
	public static final String RTSPMS_IPC_AUDIT_TOPIC_CLIENT_ID = "rtspms.ipc.audit.topic.client.id";
	public static final String RTSPMS_IPC_AUDIT_TOPIC_TRACE = "rtspms.ipc.audit.topic.trace";

	public static final String RTSPMS_IPC_AUDIT_TOPIC_VALUE = "applianceAuditTopic";
	public static final String RTSPMS_IPC_AUDIT_TOPIC_CLIENT_ID_VALUE = "rtspmsAuditTopicClient";
	public static final String RTSPMS_IPC_AUDIT_TOPIC_TRACE_VALUE = "no";

	@Override
	protected void initDefaults() {
		setProperty(RTSPMS_RTSP_IP, RTSPMS_RTSP_IP_VALUE);
		setProperty(RTSPMS_RTSP_PORT, RTSPMS_RTSP_PORT_VALUE);
		setProperty(RTSPMS_RTSP_TRACE, RTSPMS_RTSP_TRACE_VALUE);
		
		setProperty(RTSPMS_RTP_IP, RTSPMS_RTP_IP_VALUE);
		setProperty(RTSPMS_RTP_PORT_BASE, RTSPMS_RTP_PORT_BASE_VALUE);
		
		setProperty(RTSPMS_PUBLIC_RTSP_IP, RTSPMS_PUBLIC_RTSP_IP_VALUE);
		setProperty(RTSPMS_PUBLIC_RTSP_PORT, RTSPMS_PUBLIC_RTSP_PORT_VALUE);
		setProperty(RTSPMS_PUBLIC_RTP_IP, RTSPMS_PUBLIC_RTP_IP_VALUE);
		setProperty(RTSPMS_PUBLIC_RTP_PORT_BASE, RTSPMS_PUBLIC_RTP_PORT_BASE_VALUE);
		
		setProperty(RTSPMS_IPC_URI, RTSPMS_IPC_URI_VALUE);

		setProperty(RTSPMS_IPC_SESSION_TOPIC, RTSPMS_IPC_SESSION_TOPIC_VALUE);
		setProperty(RTSPMS_IPC_SESSION_TOPIC_CLIENT_ID, RTSPMS_IPC_SESSION_TOPIC_CLIENT_ID_VALUE);
		setProperty(RTSPMS_IPC_SESSION_TOPIC_TRACE, RTSPMS_IPC_SESSION_TOPIC_TRACE_VALUE);

		setProperty(RTSPMS_IPC_AUDIT_TOPIC, RTSPMS_IPC_AUDIT_TOPIC_VALUE);
		setProperty(RTSPMS_IPC_AUDIT_TOPIC_CLIENT_ID, RTSPMS_IPC_AUDIT_TOPIC_CLIENT_ID_VALUE);
		setProperty(RTSPMS_IPC_AUDIT_TOPIC_TRACE, RTSPMS_IPC_AUDIT_TOPIC_TRACE_VALUE);

		// The superclass defaults are applied only after every key declared here has been given
		// its value, including the four public keys that default to empty.
		super.initDefaults();
	}

	/**
	 * Built on the first call to getLayout and reused after that.
	 */
	private PropertyFileLayout layout = null;
	
	@Override
	protected PropertyFileLayout getLayout() {
		// The layout is assembled once, and every later call returns the same object.
		if (layout == null) {
			layout = new PropertyFileLayout();
			// "version" and "activation.key" are listed first, but this class neither declares
			// them as constants nor gives them defaults.
			layout.property("version");
			layout.property("activation.key");
			// Spacer entries split the keys into groups: RTSP, RTP, public addresses, IPC URI,
			// session topic and audit topic, with one final spacer after the last group.
			layout.spacer();
			layout.property(RTSPMS_RTSP_IP);
			layout.property(RTSPMS_RTSP_PORT);
			layout.property(RTSPMS_RTSP_TRACE);
			layout.spacer();
			layout.property(RTSPMS_RTP_IP);
			layout.property(RTSPMS_RTP_PORT_BASE);
			layout.spacer();
			layout.property(RTSPMS_PUBLIC_RTSP_IP);
			layout.property(RTSPMS_PUBLIC_RTSP_PORT);
			layout.property(RTSPMS_PUBLIC_RTP_IP);
			layout.property(RTSPMS_PUBLIC_RTP_PORT_BASE);
			layout.spacer();
			layout.property(RTSPMS_IPC_URI);
			layout.spacer();
			layout.property(RTSPMS_IPC_SESSION_TOPIC);
			layout.property(RTSPMS_IPC_SESSION_TOPIC_CLIENT_ID);
			layout.property(RTSPMS_IPC_SESSION_TOPIC_TRACE);
			layout.spacer();
			layout.property(RTSPMS_IPC_AUDIT_TOPIC);
			layout.property(RTSPMS_IPC_AUDIT_TOPIC_CLIENT_ID);
			layout.property(RTSPMS_IPC_AUDIT_TOPIC_TRACE);
			layout.spacer();
		}
		return layout;
	}

	public RtspMediaServerProperties(String fileName) {
		super(fileName);
	}
}
