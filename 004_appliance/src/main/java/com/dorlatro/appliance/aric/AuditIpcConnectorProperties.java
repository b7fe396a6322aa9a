package com.dorlatro.appliance.aric;

import com.dorlatro.config.ApplicationProperties;
import com.dorlatro.config.PropertyFileLayout;

public class AuditIpcConnectorProperties extends ApplicationProperties {
    private static final long serialVersionUID = 4310885622361802541L;

    public static final String ARIC_IPC_URI                         = "aric.ipc.uri";
    public static final String ARIC_IPC_URI_VALUE                   = "kafka://127.0.0.1:2191";

    public static final String ARIC_IPC_AUDIT_TOPIC                 = "aric.ipc.audit.topic";
    public static final String ARIC_IPC_AUDIT_TOPIC_CLIENT_ID       = "aric.ipc.audit.topic.client.id";
    public static final String ARIC_IPC_AUDIT_TOPIC_GROUP_ID        = "aric.ipc.audit.topic.group.id";
    public static final String ARIC_IPC_AUDIT_TOPIC_TRACE           = "aric.ipc.audit.topic.trace";
    public static final String ARIC_IPC_AUDIT_TOPIC_VALUE           = "applianceAuditTopic";
    public static final String ARIC_IPC_AUDIT_TOPIC_CLIENT_ID_VALUE = "aricAuditTopicClient";
    public static final String ARIC_IPC_AUDIT_TOPIC_GROUP_ID_VALUE  = "aricAuditTopicGroup";
    public static final String ARIC_IPC_AUDIT_TOPIC_TRACE_VALUE     = "no";

    public static final String ARIC_DB_URI                          = "aric.db.uri";
    public static final String ARIC_DB_USER                         = "aric.db.user";
    public static final String ARIC_DB_PASSWORD                     = "aric.db.password";
    public static final String ARIC_DB_URI_VALUE                    = "jdbc:h2:tcp://127.0.0.1:9092/AuditDB";
    public static final String ARIC_DB_USER_VALUE                   = "sa";
    public static final String ARIC_DB_PASSWORD_VALUE               = "sa";

    @Override
    protected void initDefaults() {
        setProperty(ARIC_IPC_URI, ARIC_IPC_URI_VALUE);
        setProperty(ARIC_IPC_AUDIT_TOPIC, ARIC_IPC_AUDIT_TOPIC_VALUE);
        setProperty(ARIC_IPC_AUDIT_TOPIC_CLIENT_ID, ARIC_IPC_AUDIT_TOPIC_CLIENT_ID_VALUE);
        setProperty(ARIC_IPC_AUDIT_TOPIC_GROUP_ID, ARIC_IPC_AUDIT_TOPIC_GROUP_ID_VALUE);
        setProperty(ARIC_IPC_AUDIT_TOPIC_TRACE, ARIC_IPC_AUDIT_TOPIC_TRACE_VALUE);

        setProperty(ARIC_DB_URI, ARIC_DB_URI_VALUE);
        setProperty(ARIC_DB_USER, ARIC_DB_USER_VALUE);
        setProperty(ARIC_DB_PASSWORD, ARIC_DB_PASSWORD_VALUE);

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

            layout.property(ARIC_IPC_URI);
            layout.property(ARIC_IPC_AUDIT_TOPIC);
            layout.property(ARIC_IPC_AUDIT_TOPIC_CLIENT_ID);
            layout.property(ARIC_IPC_AUDIT_TOPIC_GROUP_ID);
            layout.property(ARIC_IPC_AUDIT_TOPIC_TRACE);
            layout.spacer();

            layout.property(ARIC_DB_URI);
            layout.property(ARIC_DB_USER);
            layout.property(ARIC_DB_PASSWORD);
            layout.spacer();
        }

        return layout;
    }

    public AuditIpcConnectorProperties(String fileName) {
        super(fileName);
    }
}
