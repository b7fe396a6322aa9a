package com.dorlatro.appliance.arrs;

import com.dorlatro.config.ApplicationProperties;
import com.dorlatro.config.PropertyFileLayout;

public class AuditRestServiceProperties extends ApplicationProperties {
    private static final long serialVersionUID = 7023359446516236427L;

    public static final String ARRS_HTTP_IP                         = "arrs.http.ip";
    public static final String ARRS_HTTP_PORT                       = "arrs.http.port";
    public static final String ARRS_HTTP_TRACE                      = "arrs.http.trace";
    public static final String ARRS_HTTP_IP_VALUE                   = "127.0.0.1";
    public static final String ARRS_HTTP_PORT_VALUE                 = "8483";
    public static final String ARRS_HTTP_TRACE_VALUE                = "no";

    public static final String ARRS_KEYSTORE_FILE                   = "arrs.keystore.file";
    public static final String ARRS_KEYSTORE_PASSWORD               = "arrs.keystore.password";
    public static final String ARRS_TRUSTSTORE_FILE                 = "arrs.truststore.file";
    public static final String ARRS_TRUSTSTORE_PASSWORD             = "arrs.truststore.password";

    // remote audit DB
    public static final String ARRS_DB_URI                          = "arrs.db.uri";
    public static final String ARRS_DB_USER                         = "arrs.db.user";
    public static final String ARRS_DB_PASSWORD                     = "arrs.db.password";
    public static final String ARRS_DB_CAPACITY                     = "arrs.db.capacity";
    public static final String ARRS_DB_URI_VALUE                    = "jdbc:h2:tcp://127.0.0.1:9092/AuditDB";
    public static final String ARRS_DB_USER_VALUE                   = "sa";
    public static final String ARRS_DB_PASSWORD_VALUE               = "sa";
    public static final String ARRS_DB_CAPACITY_VALUE               = "1000000";

    public static final String ARRS_IPC_URI                         = "arrs.ipc.uri";
    public static final String ARRS_IPC_URI_VALUE                   = "kafka://127.0.0.1:2191";

    public static final String ARRS_IPC_AUDIT_TOPIC                 = "arrs.ipc.audit.topic";
    public static final String ARRS_IPC_AUDIT_TOPIC_CLIENT_ID       = "arrs.ipc.audit.topic.client.id";
    public static final String ARRS_IPC_AUDIT_TOPIC_TRACE           = "arrs.ipc.audit.topic.trace";
    public static final String ARRS_IPC_AUDIT_TOPIC_VALUE           = "applianceAuditTopic";
    public static final String ARRS_IPC_AUDIT_TOPIC_CLIENT_ID_VALUE = "arrsAuditTopicClient";
    public static final String ARRS_IPC_AUDIT_TOPIC_TRACE_VALUE     = "no";

    @Override
    protected void initDefaults() {
        setProperty(ARRS_HTTP_IP, ARRS_HTTP_IP_VALUE);
        setProperty(ARRS_HTTP_PORT, ARRS_HTTP_PORT_VALUE);
        setProperty(ARRS_HTTP_TRACE, ARRS_HTTP_TRACE_VALUE);

        setProperty(ARRS_KEYSTORE_FILE, "");
        setProperty(ARRS_KEYSTORE_PASSWORD, "");
        setProperty(ARRS_TRUSTSTORE_FILE, "");
        setProperty(ARRS_TRUSTSTORE_PASSWORD, "");

        setProperty(ARRS_DB_URI, ARRS_DB_URI_VALUE);
        setProperty(ARRS_DB_USER, ARRS_DB_USER_VALUE);
        setProperty(ARRS_DB_PASSWORD, ARRS_DB_PASSWORD_VALUE);
        setProperty(ARRS_DB_CAPACITY, ARRS_DB_CAPACITY_VALUE);

        setProperty(ARRS_IPC_URI, ARRS_IPC_URI_VALUE);
        setProperty(ARRS_IPC_AUDIT_TOPIC, ARRS_IPC_AUDIT_TOPIC_VALUE);
        setProperty(ARRS_IPC_AUDIT_TOPIC_CLIENT_ID, ARRS_IPC_AUDIT_TOPIC_CLIENT_ID_VALUE);
        setProperty(ARRS_IPC_AUDIT_TOPIC_TRACE, ARRS_IPC_AUDIT_TOPIC_TRACE_VALUE);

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

            layout.property(ARRS_HTTP_IP);
            layout.property(ARRS_HTTP_PORT);
            layout.property(ARRS_HTTP_TRACE);
            layout.spacer();

            layout.property(ARRS_KEYSTORE_FILE);
            layout.property(ARRS_KEYSTORE_PASSWORD);
            layout.property(ARRS_TRUSTSTORE_FILE);
            layout.property(ARRS_TRUSTSTORE_PASSWORD);
            layout.spacer();

            layout.property(ARRS_DB_URI);
            layout.property(ARRS_DB_USER);
            layout.property(ARRS_DB_PASSWORD);
            layout.property(ARRS_DB_CAPACITY);
            layout.spacer();

            layout.property(ARRS_IPC_URI);
            layout.property(ARRS_IPC_AUDIT_TOPIC);
            layout.property(ARRS_IPC_AUDIT_TOPIC_CLIENT_ID);
            layout.property(ARRS_IPC_AUDIT_TOPIC_TRACE);
            layout.spacer();
        }

        return layout;
    }

    public AuditRestServiceProperties(String fileName) {
        super(fileName);
    }
}
