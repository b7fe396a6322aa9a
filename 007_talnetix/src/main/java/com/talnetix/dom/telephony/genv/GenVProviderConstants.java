/*
 * Topic names the media server connectors give to their embedded IPC configuration.
 */
package com.talnetix.dom.telephony.genv;

public class GenVProviderConstants {
	/* GenV constants */
	public static final String IPC_SESSION_TOPIC = "applianceSessionTopic";
	public static final String IPC_AUDIT_TOPIC = "applianceAuditTopic";
}
