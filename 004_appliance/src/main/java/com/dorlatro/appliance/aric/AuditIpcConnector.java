package com.dorlatro.appliance.aric;

import com.dorlatro.api.rmm.jmx.AuditIpcConnectorControlMXBean;
import com.dorlatro.appliance.aric.fsm.AuditIpcConnectorFsm;
import com.dorlatro.config.ApplicationPropertyChangeNotification;
import com.dorlatro.fsm.FsmEvent;

import javax.management.Notification;
import javax.management.NotificationListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the Audit IPC Connector: stores the audit events 
 * received on the audit IPC topic in the audit DB.
 *
 */
public class AuditIpcConnector implements AuditIpcConnectorControlMXBean, NotificationListener {
    private static Logger logger = LoggerFactory.getLogger(AuditIpcConnector.class);

    private Object requestLock;
    private AuditIpcConnectorFsm fsm;

    public AuditIpcConnector(AuditIpcConnectorConfiguration appConfig) {
        if (appConfig == null) {
            throw new IllegalArgumentException("Missing Audit IPC Connector configuration");
        }

        requestLock = new Object();
        fsm = new AuditIpcConnectorFsm(appConfig);
        // init event
        fsm.processEvent(new FsmEvent(1));
    }

    // -- Audit IPC Connector Control interface
    public void start() {
        synchronized (requestLock) {
            if (logger.isDebugEnabled()) {
                logger.debug("Audit IPC Connector starting ...");
            }

            fsm.processEvent(new FsmEvent(AuditIpcConnectorFsm.START_EVENT_ID));
        }
    }

    public void shutdown() {
        synchronized (requestLock) {
            if (logger.isDebugEnabled()) {
                logger.debug("Audit IPC Connector shuting down ...");
            }

            fsm.processEvent(new FsmEvent(AuditIpcConnectorFsm.SHUTDOWN_EVENT_ID));
        }
    }

    public void terminate() {
        synchronized (requestLock) {
            if (logger.isDebugEnabled()) {
                logger.debug("Audit IPC Connector terminating ...");
            }

            fsm.processEvent(new FsmEvent(AuditIpcConnectorFsm.TERMINATE_EVENT_ID));
        }
    }

    public boolean isActive() {
        synchronized (requestLock) {
            return fsm.isActive();
        }
    }

    public boolean isProcessing() {
        synchronized (requestLock) {
            return fsm.isProcessing();
        }
    }

    public String getVersion() {
        synchronized (requestLock) {
            return fsm.getVersion();
        }
    }

    // -- Notification Listener implementation
    @Override
    public void handleNotification(Notification notification, Object handback) {
        synchronized (requestLock) {
            if (notification instanceof ApplicationPropertyChangeNotification) {
                // property change event
                fsm.processEvent(new FsmEvent(AuditIpcConnectorFsm.CONFIG_UPDATE_EVENT_ID, notification));
            }
        }
    }
}
