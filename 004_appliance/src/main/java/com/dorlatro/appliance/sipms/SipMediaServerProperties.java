/*
 * Defines the key names and default values of the SIP Media Server's property file, and the layout
 * used for that file. initDefaults gives each key of this class except the AoR binding list its
 * default before running the base class's own defaults, and getLayout builds, once, the order of
 * keys, blank spacer lines and commented example lines. The public address and port keys default
 * to the empty string, which the configuration class treats as not set. Booleans use "yes" and
 * "no", matching what the configuration setters write.
 */
package com.dorlatro.appliance.sipms;

import com.dorlatro.config.ApplicationProperties;
import com.dorlatro.config.PropertyFileLayout;

/**
 * This is the configuration property class for the Media Server.
 */
public class SipMediaServerProperties extends ApplicationProperties
{
    private static final long serialVersionUID = -8787495435171599433L;

	// The keys
    public static final String SIPMS_SIP_IP				    = "sipms.sip.ip";
    public static final String SIPMS_SIP_PORT                  = "sipms.sip.port";
    public static final String SIPMS_SIP_TRACE				    = "sipms.sip.trace";
    
    public static final String SIPMS_RTP_IP				    = "sipms.rtp.ip";
    public static final String SIPMS_RTP_PORT_BASE             = "sipms.rtp.port.base";

    public static final String SIPMS_RTSP_IP				    = "sipms.rtsp.ip";
    public static final String SIPMS_RTSP_PORT				    = "sipms.rtsp.port";
    
    public static final String SIPMS_PUBLIC_SIP_IP				= "sipms.public.sip.ip";
    public static final String SIPMS_PUBLIC_SIP_PORT           = "sipms.public.sip.port";
    public static final String SIPMS_PUBLIC_RTP_IP				= "sipms.public.rtp.ip";
    public static final String SIPMS_PUBLIC_RTP_PORT_BASE      = "sipms.public.rtp.port.base";

    /**
     * Base key of the AoR binding list; entries add an index to it, as the example lines in
     * getLayout show with sipms.aor.binding.0, .1 and so on.
     */
    public static final String SIPMS_AOR_BINDING_BASE         = "sipms.aor.binding";
    
    // Local MB message broker IPC
    public static final String SIPMS_IPC_URI    					= "sipms.ipc.uri";
    // Publish and receive session requests/responses over this topic.
    public static final String SIPMS_IPC_SESSION_TOPIC    			= "sipms.ipc.session.topic";
    public static final String SIPMS_IPC_SESSION_TOPIC_CLIENT_ID    = "sipms.ipc.session.topic.client.id";
    public static final String SIPMS_IPC_SESSION_TOPIC_TRACE        = "sipms.ipc.session.topic.trace";
    // Publish and receive codec audits and session connectivity status over this topic.
    public static final String SIPMS_IPC_AUDIT_TOPIC    			= "sipms.ipc.audit.topic";
    public static final String SIPMS_IPC_AUDIT_TOPIC_CLIENT_ID     = "sipms.ipc.audit.topic.client.id";
    public static final String SIPMS_IPC_AUDIT_TOPIC_TRACE         = "sipms.ipc.audit.topic.trace";

    // The default values
    public static final String SIPMS_SIP_IP_VALUE				= "192.168.2.100";
    /**
     * 5060 is the standard SIP port.
     */
    public static final String SIPMS_SIP_PORT_VALUE            = "5060";
    public static final String SIPMS_SIP_TRACE_VALUE			= "no";
    
    public static final String SIPMS_RTP_IP_VALUE				= "192.168.2.100";
    /**
     * First port of the RTP range; the configuration checks it only as a single valid port.
     */
    public static final String SIPMS_RTP_PORT_BASE_VALUE       = "6000";

    public static final String SIPMS_RTSP_IP_VALUE				= "192.168.2.100";
    /**
     * 554 is the standard RTSP port.
     */
    public static final String SIPMS_RTSP_PORT_VALUE			= "554";
    
    /**
     * Empty defaults leave the public addresses and ports unset; the configuration setters write
     * this same empty string to clear them.
     */
    public static final String SIPMS_PUBLIC_SIP_IP_VALUE		  = "";
    public static final String SIPMS_PUBLIC_SIP_PORT_VALUE       = "";
    public static final String SIPMS_PUBLIC_RTP_IP_VALUE		  = "";
    public static final String SIPMS_PUBLIC_RTP_PORT_BASE_VALUE  = "";

    // NOTE: No default AoR(s).

    public static final String SIPMS_IPC_URI_VALUE   		    = "kafka://127.0.0.1:2191";    
    /**
     * Topic names and client IDs must pass validateAsId whenever the configuration reads them.
     */
    public static final String SIPMS_IPC_SESSION_TOPIC_VALUE		 		= "applianceSessionTopic";
    public static final String SIPMS_IPC_SESSION_TOPIC_CLIENT_ID_VALUE     = "sipmsSessionTopicClient";
    public static final String SIPMS_IPC_SESSION_TOPIC_TRACE_VALUE         = "no";
    public static final String SIPMS_IPC_AUDIT_TOPIC_VALUE			        = "applianceAuditTopic";
    public static final String SIPMS_IPC_AUDIT_TOPIC_CLIENT_ID_VALUE       = "sipmsAuditTopicClient";
    public static final String SIPMS_IPC_AUDIT_TOPIC_TRACE_VALUE           = "no";
    
    /**
     * Initialize the configuration properties defaults in our map of properties.
     */
    @Override
    protected void initDefaults()
    {
    	// Each key of this class except the AoR binding base gets its default here, so no binding
    	// exists until one is configured.
    	setProperty(SIPMS_SIP_IP, SIPMS_SIP_IP_VALUE);
    	setProperty(SIPMS_SIP_PORT, SIPMS_SIP_PORT_VALUE);
    	setProperty(SIPMS_SIP_TRACE, SIPMS_SIP_TRACE_VALUE);

    	setProperty(SIPMS_RTP_IP, SIPMS_RTP_IP_VALUE);
    	setProperty(SIPMS_RTP_PORT_BASE, SIPMS_RTP_PORT_BASE_VALUE);

    	setProperty(SIPMS_RTSP_IP, SIPMS_RTSP_IP_VALUE);
    	setProperty(SIPMS_RTSP_PORT, SIPMS_RTSP_PORT_VALUE);

    	setProperty(SIPMS_PUBLIC_SIP_IP, SIPMS_PUBLIC_SIP_IP_VALUE);
    	setProperty(SIPMS_PUBLIC_SIP_PORT, SIPMS_PUBLIC_SIP_PORT_VALUE);
    	setProperty(SIPMS_PUBLIC_RTP_IP, SIPMS_PUBLIC_RTP_IP_VALUE);
    	setProperty(SIPMS_PUBLIC_RTP_PORT_BASE, SIPMS_PUBLIC_RTP_PORT_BASE_VALUE);

    	setProperty(SIPMS_IPC_URI, SIPMS_IPC_URI_VALUE);   	
    	setProperty(SIPMS_IPC_SESSION_TOPIC, SIPMS_IPC_SESSION_TOPIC_VALUE);
    	setProperty(SIPMS_IPC_SESSION_TOPIC_CLIENT_ID, SIPMS_IPC_SESSION_TOPIC_CLIENT_ID_VALUE);
    	setProperty(SIPMS_IPC_SESSION_TOPIC_TRACE, SIPMS_IPC_SESSION_TOPIC_TRACE_VALUE);
    	setProperty(SIPMS_IPC_AUDIT_TOPIC, SIPMS_IPC_AUDIT_TOPIC_VALUE);
    	setProperty(SIPMS_IPC_AUDIT_TOPIC_CLIENT_ID, SIPMS_IPC_AUDIT_TOPIC_CLIENT_ID_VALUE);
    	setProperty(SIPMS_IPC_AUDIT_TOPIC_TRACE, SIPMS_IPC_AUDIT_TOPIC_TRACE_VALUE);
    	
    	// The base class's defaults are applied after this class's keys have been set.
    	super.initDefaults();
    }

    /**
     * Built on the first call to getLayout and reused on every later call.
     */
    private PropertyFileLayout layout = null;
    protected PropertyFileLayout getLayout()
    {
    	if (layout == null)
    	{
    		layout = new PropertyFileLayout();
    		// The version and activation.key entries are placed first, ahead of this class's own
    		// keys.
    		layout.property("version");
    		layout.property("activation.key");
    		layout.spacer();
    		layout.property(SIPMS_SIP_IP);
    		layout.property(SIPMS_SIP_PORT);
    		layout.property(SIPMS_SIP_TRACE);
    		layout.spacer();
    		layout.property(SIPMS_RTP_IP);
    		layout.property(SIPMS_RTP_PORT_BASE);
    		layout.spacer();
    		layout.property(SIPMS_RTSP_IP);
    		layout.property(SIPMS_RTSP_PORT);
    		layout.spacer();
    		layout.property(SIPMS_PUBLIC_SIP_IP);
    		layout.property(SIPMS_PUBLIC_SIP_PORT);
    		layout.property(SIPMS_PUBLIC_RTP_IP);
    		layout.property(SIPMS_PUBLIC_RTP_PORT_BASE);
    		layout.spacer();
    		// These example binding entries are written as comment lines; fields are separated by
    		// semicolons, and a semicolon inside an address is escaped with a backslash, which
    		// appears as a doubled backslash in the Java source.
    		layout.comment(SIPMS_AOR_BINDING_BASE + ".0=ss2.biloxi.example.com;Bob;bob@biloxi.example.com;bob@client.biloxi.example.com;RFC_SIP_USER;0;bob;changeme");
    		layout.comment(SIPMS_AOR_BINDING_BASE + ".1=192.168.0.2;Alice;771@192.168.0.2;771@192.168.0.1;DMR_AIS_USER;3600");
    		layout.comment(SIPMS_AOR_BINDING_BASE + ".2=192.168.0.2;TG35;1035@192.168.0.2;771@192.168.0.1;DMR_AIS_GROUP;3600");
    		layout.comment(SIPMS_AOR_BINDING_BASE + ".3=11.111.99999.p25dr;;99999111aaaaaa@p25dr\\;user=TIA-P25-SU;99999111aaaaaa@22.222.99999.p25dr\\;user=TIA-P25-SU;P25_ISSI_USER;3600");
    		layout.comment(SIPMS_AOR_BINDING_BASE + ".4=89.2cc.a4397.p25dr;;A43972CC00C9@p25dr\\;user=TIA-P25-SG;A43972CC00C9@93.2cc.a4397.p25dr\\;user=TIA-P25-SG;P25_ISSI_GROUP;3600");
    		// The binding base key is the only entry in this layout registered with the flag set
    		// to true; it is also the one key the configuration reads and writes as a list.
    		layout.property(SIPMS_AOR_BINDING_BASE, true);
    		layout.spacer();
    		layout.property(SIPMS_IPC_URI);
    		layout.spacer();
    		layout.property(SIPMS_IPC_SESSION_TOPIC);
    		layout.property(SIPMS_IPC_SESSION_TOPIC_CLIENT_ID);
    		layout.property(SIPMS_IPC_SESSION_TOPIC_TRACE);
    		layout.spacer();
    		layout.property(SIPMS_IPC_AUDIT_TOPIC);
    		layout.property(SIPMS_IPC_AUDIT_TOPIC_CLIENT_ID);
    		layout.property(SIPMS_IPC_AUDIT_TOPIC_TRACE);
    		layout.spacer();
    	}

    	return layout;
    }

	/**
	 * Constructor to initialize the configuration. All of the properties are contained in the file (mininum version, activation key, etc).
	 */
	public SipMediaServerProperties(String fileName)
	{
		// The file name is passed unchanged to the base class constructor.
		super(fileName);
	}
}
