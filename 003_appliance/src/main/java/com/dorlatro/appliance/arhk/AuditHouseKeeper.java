package com.dorlatro.appliance.arhk;

import com.dorlatro.api.rmm.jmx.AuditHouseKeeperControlMXBean;
import com.dorlatro.appliance.arhk.fsm.AuditHouseKeeperFsm;
import com.dorlatro.config.ApplicationPropertyChangeNotification;
import com.dorlatro.db.DBOccupancy;
import com.dorlatro.fsm.FsmEvent;

import javax.management.Notification;
import javax.management.NotificationListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the Audit House Keeper: purges the audit events 
 * that outlived their lifetime or exceed the DB capacity.
 *
 */
public class AuditHouseKeeper implements AuditHouseKeeperControlMXBean, NotificationListener {
    private static Logger logger = LoggerFactory.getLogger(AuditHouseKeeper.class);

    private Object requestLock;
    private AuditHouseKeeperFsm fsm;

    public AuditHouseKeeper(AuditHouseKeeperConfiguration appConfig) {
        if (appConfig == null) {
            throw new IllegalArgumentException("Missing Audit House Keeper configuration");
        }

        requestLock = new Object();
        fsm = new AuditHouseKeeperFsm(appConfig);
        // init event
        fsm.processEvent(new FsmEvent(1));
    }

    // -- Audit House Keeper Control interface
    public void start() {
        synchronized (requestLock) {
            if (logger.isDebugEnabled()) {
                logger.debug("Audit House Keeper starting ...");
            }

            fsm.processEvent(new FsmEvent(AuditHouseKeeperFsm.START_EVENT_ID));
        }
    }

    public void shutdown() {
        synchronized (requestLock) {
            if (logger.isDebugEnabled()) {
                logger.debug("Audit House Keeper shuting down ...");
            }

            fsm.processEvent(new FsmEvent(AuditHouseKeeperFsm.SHUTDOWN_EVENT_ID));
        }
    }

    public void terminate() {
        synchronized (requestLock) {
            if (logger.isDebugEnabled()) {
                logger.debug("Audit House Keeper terminating ...");
            }

            fsm.processEvent(new FsmEvent(AuditHouseKeeperFsm.TERMINATE_EVENT_ID));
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

    public DBOccupancy getDbOccupancy() {
        synchronized (requestLock) {
            return fsm.getDbOccupancy();
        }
    }

    // -- Notification Listener implementation
    @Override
    public void handleNotification(Notification notification, Object handback) {
        synchronized (requestLock) {
            if (notification instanceof ApplicationPropertyChangeNotification) {
                // property change event
                fsm.processEvent(new FsmEvent(AuditHouseKeeperFsm.CONFIG_UPDATE_EVENT_ID, notification));
            }
        }
    }
}
