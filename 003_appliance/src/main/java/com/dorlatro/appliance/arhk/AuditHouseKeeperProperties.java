package com.dorlatro.appliance.arhk;

import com.dorlatro.config.ApplicationProperties;
import com.dorlatro.config.PropertyFileLayout;

public class AuditHouseKeeperProperties extends ApplicationProperties {
    private static final long serialVersionUID = -2915021934717823553L;

    // maximum number of audit events kept in the DB
    public static final String ARHK_DB_CAPACITY                     = "arhk.db.capacity";
    public static final String ARHK_DB_CAPACITY_VALUE               = "1000000";
    // % of the capacity above which events are purged, down to the low watermark
    public static final String ARHK_DB_HIGH_WATERMARK               = "arhk.db.high.watermark";
    public static final String ARHK_DB_HIGH_WATERMARK_VALUE         = "90";
    public static final String ARHK_DB_LOW_WATERMARK                = "arhk.db.low.watermark";
    public static final String ARHK_DB_LOW_WATERMARK_VALUE          = "80";
    // days an audit event is kept; 0 keeps events for ever
    public static final String ARHK_EVENT_LIFETIME                  = "arhk.event.lifetime";
    public static final String ARHK_EVENT_LIFETIME_VALUE            = "365";

    public static final String ARHK_DB_URI                          = "arhk.db.uri";
    public static final String ARHK_DB_USER                         = "arhk.db.user";
    public static final String ARHK_DB_PASSWORD                     = "arhk.db.password";
    public static final String ARHK_DB_URI_VALUE                    = "jdbc:h2:tcp://127.0.0.1:9092/AuditDB";
    public static final String ARHK_DB_USER_VALUE                   = "sa";
    public static final String ARHK_DB_PASSWORD_VALUE               = "sa";

    public static final String ARHK_IPC_URI                         = "arhk.ipc.uri";
    public static final String ARHK_IPC_URI_VALUE                   = "kafka://127.0.0.1:2191";

    public static final String ARHK_IPC_AUDIT_TOPIC                 = "arhk.ipc.audit.topic";
    public static final String ARHK_IPC_AUDIT_TOPIC_CLIENT_ID       = "arhk.ipc.audit.topic.client.id";
    public static final String ARHK_IPC_AUDIT_TOPIC_TRACE           = "arhk.ipc.audit.topic.trace";
    public static final String ARHK_IPC_AUDIT_TOPIC_VALUE           = "applianceAuditTopic";
    public static final String ARHK_IPC_AUDIT_TOPIC_CLIENT_ID_VALUE = "arhkAuditTopicClient";
    public static final String ARHK_IPC_AUDIT_TOPIC_TRACE_VALUE     = "no";

    @Override
    protected void initDefaults() {
        setProperty(ARHK_DB_CAPACITY, ARHK_DB_CAPACITY_VALUE);
        setProperty(ARHK_DB_HIGH_WATERMARK, ARHK_DB_HIGH_WATERMARK_VALUE);
        setProperty(ARHK_DB_LOW_WATERMARK, ARHK_DB_LOW_WATERMARK_VALUE);
        setProperty(ARHK_EVENT_LIFETIME, ARHK_EVENT_LIFETIME_VALUE);

        setProperty(ARHK_DB_URI, ARHK_DB_URI_VALUE);
        setProperty(ARHK_DB_USER, ARHK_DB_USER_VALUE);
        setProperty(ARHK_DB_PASSWORD, ARHK_DB_PASSWORD_VALUE);

        setProperty(ARHK_IPC_URI, ARHK_IPC_URI_VALUE);
        setProperty(ARHK_IPC_AUDIT_TOPIC, ARHK_IPC_AUDIT_TOPIC_VALUE);
        setProperty(ARHK_IPC_AUDIT_TOPIC_CLIENT_ID, ARHK_IPC_AUDIT_TOPIC_CLIENT_ID_VALUE);
        setProperty(ARHK_IPC_AUDIT_TOPIC_TRACE, ARHK_IPC_AUDIT_TOPIC_TRACE_VALUE);

        super.initDefaults();
    }

    // -- Property File Layout ---------------------------------------------------------------------
    private PropertyFileLayout layout = null;

    protected PropertyFileLayout getLayout() {
        if (layout == null) {
            layout = new PropertyFileLayout();

            layout.property("version");
            layout.property("activation.key");
            layout.spacer();

            layout.property(ARHK_DB_CAPACITY);
            layout.property(ARHK_DB_HIGH_WATERMARK);
            layout.property(ARHK_DB_LOW_WATERMARK);
            layout.property(ARHK_EVENT_LIFETIME);
            layout.spacer();

            layout.property(ARHK_DB_URI);
            layout.property(ARHK_DB_USER);
            layout.property(ARHK_DB_PASSWORD);
            layout.spacer();

            layout.property(ARHK_IPC_URI);
            layout.property(ARHK_IPC_AUDIT_TOPIC);
            layout.property(ARHK_IPC_AUDIT_TOPIC_CLIENT_ID);
            layout.property(ARHK_IPC_AUDIT_TOPIC_TRACE);
            layout.spacer();
        }

        return layout;
    }

    public AuditHouseKeeperProperties(String fileName) {
        super(fileName);
    }
}
