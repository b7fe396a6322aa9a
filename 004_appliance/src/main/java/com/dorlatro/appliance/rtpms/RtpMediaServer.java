/*
 * Serves as the JMX control surface and notification listener for the RTP media server and
 * forwards every request to a RtpMediaServerFsm. The constructor rejects a null configuration,
 * builds the state machine and feeds it an initial event. Start, shutdown, terminate and
 * property-change notifications become numbered FsmEvents, and the status getters read from the
 * machine. Every public method holds one lock object, so requests made through this class run one
 * at a time against the state machine.
 */
package com.dorlatro.appliance.rtpms;

import com.dorlatro.api.rmm.jmx.RtpMediaServerControlMXBean;
import com.dorlatro.appliance.rtpms.fsm.RtpMediaServerFsm;
import com.dorlatro.config.ApplicationPropertyChangeNotification;
import com.dorlatro.config.ApplicationPropertyListChangeNotification;
import com.dorlatro.fsm.FsmEvent;

import javax.management.Notification;
import javax.management.NotificationListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the RTP Media Server (RMS).
 *
 */
public class RtpMediaServer implements RtpMediaServerControlMXBean, NotificationListener {
    private static Logger logger = LoggerFactory.getLogger(RtpMediaServer.class);

    /**
     * Guards fsm; events and queries are serialized on this object rather than on the instance
     * itself.
     */
    private Object requestLock;
    private RtpMediaServerFsm fsm;

    public RtpMediaServer(RtpMediaServerConfiguration appConfig) {
        if (appConfig == null) {
            throw new IllegalArgumentException("Missing RTP Media Server configuration");
        }

        requestLock = new Object();
        // The state machine receives event 1 right after construction, so it has been through its
        // initial transition before any control call arrives.
        fsm = new RtpMediaServerFsm(appConfig);
        // init event
        fsm.processEvent(new FsmEvent(1));
    }

    // -- RTP Media Server Control interface
    public void start() {
        synchronized (requestLock) {
            if (logger.isDebugEnabled()) {
                logger.debug("RTP Media Server starting ...");
            }

            // Start, shutdown and terminate each send their own event code (1025, 1026, 1027);
            // what each code does depends on the state machine's current state.
            fsm.processEvent(new FsmEvent(1025));
        }
    }

    public void shutdown() {
        synchronized (requestLock) {
            if (logger.isDebugEnabled()) {
                logger.debug("RTP Media Server shuting down ...");
            }

            fsm.processEvent(new FsmEvent(1026));
        }
    }

    public void terminate() {
        synchronized (requestLock) {
            if (logger.isDebugEnabled()) {
                logger.debug("RTP Media Server terminating ...");
            }

            fsm.processEvent(new FsmEvent(1027));
        }
    }

    /**
     * Queries take the same lock as events, so they never observe the machine in the middle of
     * processing an event sent through this class.
     */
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

    public int getLicensedSessionCount() {
        synchronized (requestLock) {
            return fsm.getLicensedSessionCount();
        }
    }

    public int getActiveSessionCount() {
        synchronized (requestLock) {
            return fsm.getActiveSessionCount();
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
            // Any other notification type is ignored. Property changes are forwarded as event 1028
            // carrying the notification, so the state machine can inspect what changed; the
            // handback is not used.
            if (notification instanceof ApplicationPropertyChangeNotification ||
                notification instanceof ApplicationPropertyListChangeNotification) {
                // property change event
                fsm.processEvent(new FsmEvent(1028, notification));
            }
        }
    }
}
