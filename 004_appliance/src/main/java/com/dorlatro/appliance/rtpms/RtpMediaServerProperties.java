/*
 * Defines the RTP media server property keys, their default values and the layout of the property
 * file. initDefaults seeds the IPC URI, the session and audit topics, the client ids and the trace
 * flags before deferring to the base defaults. No SAP entries are seeded, so both SAP lists start
 * with no entries. getLayout builds the order of properties, sample comment lines and spacers once
 * and then reuses it.
 */
package com.dorlatro.appliance.rtpms;

import com.dorlatro.config.ApplicationProperties;
import com.dorlatro.config.PropertyFileLayout;

public class RtpMediaServerProperties extends ApplicationProperties {
    /**
     * Fixes the serialized-form identifier so it does not change when the class is recompiled.
     */
    private static final long serialVersionUID = 5627372722056231347L;

    // sap[0]=192.168.2.100;6400;15000;-1;-1;-1;NONE
    // sap[1]=192.168.2.100;640[2,4];15000;96;97;98;NONE
    // sap[2]=192.168.2.100;6410|6420;3000;96;97;98;NONE
    public static final String RTPMS_RTP_SAP_BASE                   = "rtpms.rtp.sap";

    // sap[0]=239.192.1.1;7000;eth0;15000;-1;-1;-1;NONE
    public static final String RTPMS_MULTICAST_RTP_SAP_BASE         = "rtpms.multicast.rtp.sap";

    public static final String RTPMS_IPC_URI                        = "rtpms.ipc.uri";
    public static final String RTPMS_IPC_URI_VALUE                  = "kafka://127.0.0.1:2191";

    public static final String RTPMS_IPC_SESSION_TOPIC              = "rtpms.ipc.session.topic";
    public static final String RTPMS_IPC_SESSION_TOPIC_CLIENT_ID    = "rtpms.ipc.session.topic.client.id";
    public static final String RTPMS_IPC_SESSION_TOPIC_TRACE        = "rtpms.ipc.session.topic.trace";
    public static final String RTPMS_IPC_SESSION_TOPIC_VALUE        = "applianceSessionTopic";
    public static final String RTPMS_IPC_SESSION_TOPIC_CLIENT_ID_VALUE  = "rtpmsSessionTopicClient";
    public static final String RTPMS_IPC_SESSION_TOPIC_TRACE_VALUE  = "no";

    public static final String RTPMS_IPC_AUDIT_TOPIC                = "rtpms.ipc.audit.topic";
    public static final String RTPMS_IPC_AUDIT_TOPIC_CLIENT_ID      = "rtpms.ipc.audit.topic.client.id";
    public static final String RTPMS_IPC_AUDIT_TOPIC_TRACE          = "rtpms.ipc.audit.topic.trace";
    public static final String RTPMS_IPC_AUDIT_TOPIC_VALUE          = "applianceAuditTopic";
    public static final String RTPMS_IPC_AUDIT_TOPIC_CLIENT_ID_VALUE    = "rtpmsAuditTopicClient";
    public static final String RTPMS_IPC_AUDIT_TOPIC_TRACE_VALUE    = "no";

    @Override
    protected void initDefaults() {
        setProperty(RTPMS_IPC_URI, RTPMS_IPC_URI_VALUE);
        setProperty(RTPMS_IPC_SESSION_TOPIC, RTPMS_IPC_SESSION_TOPIC_VALUE);
        setProperty(RTPMS_IPC_SESSION_TOPIC_CLIENT_ID, RTPMS_IPC_SESSION_TOPIC_CLIENT_ID_VALUE);
        setProperty(RTPMS_IPC_SESSION_TOPIC_TRACE, RTPMS_IPC_SESSION_TOPIC_TRACE_VALUE);

        setProperty(RTPMS_IPC_AUDIT_TOPIC, RTPMS_IPC_AUDIT_TOPIC_VALUE);
        setProperty(RTPMS_IPC_AUDIT_TOPIC_CLIENT_ID, RTPMS_IPC_AUDIT_TOPIC_CLIENT_ID_VALUE);
        setProperty(RTPMS_IPC_AUDIT_TOPIC_TRACE, RTPMS_IPC_AUDIT_TOPIC_TRACE_VALUE);

        super.initDefaults();
    }

    // -- Property File Layout ---------------------------------------------------------------------
    private PropertyFileLayout layout = null;

    /**
     * Builds the layout on the first call and returns the same instance afterwards.
     */
    protected PropertyFileLayout getLayout() {
        if (layout == null) {
            layout = new PropertyFileLayout();

            // The version and activation key lead the file, ahead of the server's own settings.
            layout.property("version");
            layout.property("activation.key");
            layout.spacer();

            // The sample lines are emitted as comments, so they document the entry format without
            // creating real SAP entries.
            layout.comment("rtpms.rtp.sap.0=192.168.2.100;6400;15000;-1;-1;-1;NONE");
            layout.comment("rtpms.rtp.sap.1=192.168.2.100;640[2,4];15000;96;97;98;NONE");
            layout.comment("rtpms.rtp.sap.2=192.168.2.100;6410|6420;3000;96;97;98;NONE");
            // The true flag is passed only for the two SAP base keys, whose values are stored as
            // indexed entries such as rtpms.rtp.sap.0, as the sample comments show.
            layout.property(RTPMS_RTP_SAP_BASE, true);
            layout.spacer();

            layout.comment("rtpms.multicast.rtp.sap.0=239.192.1.1;7000;eth0;15000;-1;-1;-1;NONE");
            layout.property(RTPMS_MULTICAST_RTP_SAP_BASE, true);
            layout.spacer();

            // Each group is followed by a spacer, so the URI, session topic and audit topic
            // settings appear as separate blocks.
            layout.property(RTPMS_IPC_URI);
            layout.spacer();

            layout.property(RTPMS_IPC_SESSION_TOPIC);
            layout.property(RTPMS_IPC_SESSION_TOPIC_CLIENT_ID);
            layout.property(RTPMS_IPC_SESSION_TOPIC_TRACE);
            layout.spacer();

            layout.property(RTPMS_IPC_AUDIT_TOPIC);
            layout.property(RTPMS_IPC_AUDIT_TOPIC_CLIENT_ID);
            layout.property(RTPMS_IPC_AUDIT_TOPIC_TRACE);
            layout.spacer();
        }

        return layout;
    }

    /**
     * The file name is handed to the base class, which handles loading and storing.
     */
    public RtpMediaServerProperties(String fileName) {
        super(fileName);
    }
}
