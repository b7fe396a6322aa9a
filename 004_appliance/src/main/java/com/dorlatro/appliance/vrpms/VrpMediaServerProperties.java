/*
 * Defines the property keys for the media server settings, the default value written for each, and
 * the order they take in the properties file. initDefaults seeds every key except the MPT1343
 * fleet list and then calls the parent's defaults. getLayout builds a PropertyFileLayout once,
 * grouping the keys with spacers and placing a commented example of each address scheme ahead of
 * the address keys. VrpMediaServerConfiguration reads and writes these keys by name, so changing a
 * key string here changes the file entry that both classes use.
 */
package com.dorlatro.appliance.vrpms;

import com.dorlatro.config.ApplicationProperties;
import com.dorlatro.config.PropertyFileLayout;

public class VrpMediaServerProperties 
	extends ApplicationProperties 
{
	private static final long serialVersionUID = -2954386120721706977L;
	
	//	----------------------------------------------------------------------------------------------------------
	
	public static final String VRPMS_VRP_IP = "vrpms.vrp.ip";
	public static final String VRPMS_VRP_PORT = "vrpms.vrp.port";
	public static final String VRPMS_VRP_TRACE = "vrpms.vrp.trace";
	 
	//	----------------------------------------------------------------------------------------------------------

	public static final String VRPMS_VRP_IP_VALUE = "192.168.2.100";
	public static final String VRPMS_VRP_PORT_VALUE = "9999";
	public static final String VRPMS_VRP_TRACE_VALUE = "no";
	
	//	----------------------------------------------------------------------------------------------------------

	public static final String VRPMS_VOX_TIMEOUT = "vrpms.vox.timeout";
	public static final String VRPMS_MAX_STREAMS = "vrpms.max.streams";	
	
	public static final String VRPMS_ADDRESS_SCHEME = "vrpms.address.scheme";

	/**
	 * This default equals MAX_VOX_TIMEOUT in the configuration class, so it must stay within the
	 * bounds that getVoxTimeout validates against.
	 */
	public static final String VRPMS_VOX_TIMEOUT_VALUE = "15000";
	public static final String VRPMS_MAX_STREAMS_VALUE = "0";	
	/**
	 * Must be the exact name of a RadioAddressSchemeType constant, because getAddressSchemeType
	 * parses it with valueOf.
	 */
	public static final String VRPMS_ADDRESS_SCHEME_VALUE = "MPT1327";	

	//	----------------------------------------------------------------------------------------------------------

	public static final String VRPMS_MPT1343_FLEET_BASE = "vrpms.mpt1343.fleet";

	//	----------------------------------------------------------------------------------------------------------

	public static final String VRPMS_ANN_FPP = "vrpms.ann.fpp";
	public static final String VRPMS_ANN_MEP = "vrpms.ann.mep";	

	/**
	 * A new file therefore holds numeric values for both ANN keys instead of blanks.
	 */
	public static final String VRPMS_ANN_FPP_VALUE = "0";
	public static final String VRPMS_ANN_MEP_VALUE = "0";	

	//	----------------------------------------------------------------------------------------------------------
	
	public static final String VRPMS_IPC_URI = "vrpms.ipc.uri";

	public static final String VRPMS_IPC_URI_VALUE = "kafka://127.0.0.1:2191";
	
	//	----------------------------------------------------------------------------------------------------------
	
	public static final String VRPMS_IPC_SESSION_TOPIC 				= "vrpms.ipc.session.topic";
	public static final String VRPMS_IPC_SESSION_TOPIC_CLIENT_ID 	= "vrpms.ipc.session.topic.client.id";
	public static final String VRPMS_IPC_SESSION_TOPIC_TRACE 		= "vrpms.ipc.session.topic.trace";
	
	/**
	 * The session and audit groups each take a topic, a client id and a trace flag, and their
	 * defaults give the two groups different topic and client id names.
	 */
	public static final String VRPMS_IPC_SESSION_TOPIC_VALUE 			= "applianceSessionTopic";
	public static final String VRPMS_IPC_SESSION_TOPIC_CLIENT_ID_VALUE 	= "vrpmsSessionTopicClient";
	public static final String VRPMS_IPC_SESSION_TOPIC_TRACE_VALUE 		= "no";

	//	----------------------------------------------------------------------------------------------------------
	
	public static final String VRPMS_IPC_AUDIT_TOPIC 			= "vrpms.ipc.audit.topic";
	public static final String VRPMS_IPC_AUDIT_TOPIC_CLIENT_ID 	= "vrpms.ipc.audit.topic.client.id";
	public static final String VRPMS_IPC_AUDIT_TOPIC_TRACE 		= "vrpms.ipc.audit.topic.trace";
	
	public static final String VRPMS_IPC_AUDIT_TOPIC_VALUE 			= "applianceAuditTopic";
	public static final String VRPMS_IPC_AUDIT_TOPIC_CLIENT_ID_VALUE 	= "vrpmsAuditTopicClient";
	public static final String VRPMS_IPC_AUDIT_TOPIC_TRACE_VALUE 		= "no";

	//	----------------------------------------------------------------------------------------------------------
	
	@Override
	protected void initDefaults()
	{
		// Each key receives its default here, and super.initDefaults() is called only at the end,
		// so the parent's defaults are applied after these.
		setProperty(VRPMS_VRP_IP, VRPMS_VRP_IP_VALUE);
		setProperty(VRPMS_VRP_PORT, VRPMS_VRP_PORT_VALUE);
		setProperty(VRPMS_VRP_TRACE, VRPMS_VRP_TRACE_VALUE);
		
		setProperty(VRPMS_VOX_TIMEOUT, VRPMS_VOX_TIMEOUT_VALUE);
		setProperty(VRPMS_MAX_STREAMS, VRPMS_MAX_STREAMS_VALUE);
		setProperty(VRPMS_ADDRESS_SCHEME, VRPMS_ADDRESS_SCHEME_VALUE);

		setProperty(VRPMS_ANN_FPP, VRPMS_ANN_FPP_VALUE);
		setProperty(VRPMS_ANN_MEP, VRPMS_ANN_MEP_VALUE);
		
		setProperty(VRPMS_IPC_URI, VRPMS_IPC_URI_VALUE);
		
		setProperty(VRPMS_IPC_SESSION_TOPIC, VRPMS_IPC_SESSION_TOPIC_VALUE);
		setProperty(VRPMS_IPC_SESSION_TOPIC_CLIENT_ID, VRPMS_IPC_SESSION_TOPIC_CLIENT_ID_VALUE);
		setProperty(VRPMS_IPC_SESSION_TOPIC_TRACE, VRPMS_IPC_SESSION_TOPIC_TRACE_VALUE);
		
		setProperty(VRPMS_IPC_AUDIT_TOPIC, VRPMS_IPC_AUDIT_TOPIC_VALUE);
		setProperty(VRPMS_IPC_AUDIT_TOPIC_CLIENT_ID, VRPMS_IPC_AUDIT_TOPIC_CLIENT_ID_VALUE);
		setProperty(VRPMS_IPC_AUDIT_TOPIC_TRACE, VRPMS_IPC_AUDIT_TOPIC_TRACE_VALUE);
		
		super.initDefaults();
	}
	
	
	/**
	 * Built by getLayout on first use and reused by every later call.
	 */
	private PropertyFileLayout layout = null; 
	@Override 
	protected PropertyFileLayout getLayout()
	{
		if (layout == null)
		{
			layout = new PropertyFileLayout();
			// The layout begins with the version and activation.key entries, which are not among
			// the keys declared in this class.
			layout.property("version");
			layout.property("activation.key"); 
			layout.spacer(); 
			
			layout.property(VRPMS_VRP_IP); 
			layout.property(VRPMS_VRP_PORT); 
			layout.property(VRPMS_VRP_TRACE); 
			layout.spacer(); 
			
			layout.property(VRPMS_VOX_TIMEOUT); 
			layout.property(VRPMS_MAX_STREAMS); 
			layout.spacer(); 
			// These comment lines show in the file the three address scheme choices and the
			// settings each uses: nothing extra for MPT1327, indexed fleet entries of five
			// semicolon-separated fields for MPT1343, and an FPP/MEP pair for ANN.
			layout.comment(VRPMS_ADDRESS_SCHEME+"=MPT1327");
			layout.comment("or");
			layout.comment(VRPMS_ADDRESS_SCHEME+"=MPT1343");
			layout.comment(VRPMS_MPT1343_FLEET_BASE+".0=200;2001;5000;3;3");
			layout.comment(VRPMS_MPT1343_FLEET_BASE+".1=200;3200;5500;3;3");
			layout.comment(VRPMS_MPT1343_FLEET_BASE+".2=210;2200;6000;3;3");
			layout.comment("or");
			layout.comment(VRPMS_ADDRESS_SCHEME+"=ANN");
			layout.comment(VRPMS_ANN_FPP+"=2");
			layout.comment(VRPMS_ANN_MEP+"=3");
			layout.property(VRPMS_ADDRESS_SCHEME);
			// Only the fleet base key gets the extra true argument; its entries appear in the
			// sample above as indexed keys .0, .1 and .2.
			layout.property(VRPMS_MPT1343_FLEET_BASE, true);
			layout.property(VRPMS_ANN_FPP);
			layout.property(VRPMS_ANN_MEP);
			layout.spacer(); 
			
			layout.property(VRPMS_IPC_URI);
			layout.spacer(); 
			
			layout.property(VRPMS_IPC_SESSION_TOPIC);
			layout.property(VRPMS_IPC_SESSION_TOPIC_CLIENT_ID);
			layout.property(VRPMS_IPC_SESSION_TOPIC_TRACE);
			layout.spacer(); 
			
			layout.property(VRPMS_IPC_AUDIT_TOPIC);
			layout.property(VRPMS_IPC_AUDIT_TOPIC_CLIENT_ID);
			layout.property(VRPMS_IPC_AUDIT_TOPIC_TRACE);
			layout.spacer(); 
		}
		return layout;
	}
	
	//	------------------------------------------------------------------------------------------

	public VrpMediaServerProperties(String fileName)
	{
		super(fileName);
	}
}
