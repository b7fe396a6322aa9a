/*
 * Wraps an RTSP media server state machine as a JMX control bean and a notification listener. Each
 * management call or property-change notification becomes either an event fed to that state
 * machine or a query it answers. Every entry point holds requestLock, so lifecycle events, queries
 * and configuration notifications reach the state machine one at a time. The constructor sends the
 * first event itself, before any caller can reach the object.
 */
package com.dorlatro.appliance.rtspms;

import com.dorlatro.api.rmm.jmx.RtspMediaServerControlMXBean;
import com.dorlatro.appliance.rtspms.fsm.RtspMediaServerFsm;
import com.dorlatro.config.ApplicationPropertyChangeNotification;
import com.dorlatro.fsm.FsmEvent;

import javax.management.Notification;
import javax.management.NotificationListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RtspMediaServer 
implements RtspMediaServerControlMXBean, NotificationListener {

	private static Logger logger = LoggerFactory.getLogger(RtspMediaServer.class);

	/**
	 * Guards fsm and is held by every public method, so a query never reads the state machine
	 * while an event is being processed.
	 */
	private Object requestLock;
	private RtspMediaServerFsm fsm;
	
	public RtspMediaServer(RtspMediaServerConfiguration appConfig) {
		if (appConfig == null) {
			throw new IllegalArgumentException("Missing RTSP Media Server configuration");
		}
		requestLock = new Object();
		fsm = new RtspMediaServerFsm(appConfig);
		// Event code 1 is delivered during construction, so the state machine has already
		// processed it before start() or any notification can arrive.
		fsm.processEvent(new FsmEvent(1));
	}

	@Override
	public void start() {
		synchronized (requestLock) {
			if (logger.isDebugEnabled()) {
				logger.debug("RTSP Media Server starting ...");
			}
			fsm.processEvent(new FsmEvent(1025));
		}
	}

	@Override
	public void shutdown() {
		synchronized (requestLock) {
			if (logger.isDebugEnabled()) {
				logger.debug("RTSP Media Server shuting down ...");
			}
			fsm.processEvent(new FsmEvent(1026));
		}
	}

	@Override
	public void terminate() {
		synchronized (requestLock) {
			if (logger.isDebugEnabled()) {
				logger.debug("RTSP Media Server terminating ...");
			}
			fsm.processEvent(new FsmEvent(1027));
		}
	}
	
	@Override
	public boolean isActive() {
		synchronized (requestLock) {
			return fsm.isActive();
		}
	}

	@Override
	public boolean isProcessing() {
		synchronized (requestLock) {
			return fsm.isProcessing();
		}
	}
	
	@Override
	public int getLicensedSessionCount() {
		synchronized (requestLock) {
			return fsm.getLicensedSessionCount();
		}
	}

	@Override
	public int getActiveSessionCount() {
		synchronized (requestLock) {
			return fsm.getActiveSessionCount();
		}
	}

	@Override
	public String getVersion() {
		synchronized (requestLock) {
			return fsm.getVersion();
		}
	}
	
	@Override
	public void handleNotification(Notification notification, Object handback) {
		synchronized (requestLock) {
			// Notifications of any other type return without touching the state machine; a
			// matching one is passed whole as the event's payload.
			if (!(notification instanceof ApplicationPropertyChangeNotification)) {
				return;
			}
			ApplicationPropertyChangeNotification apcn = (ApplicationPropertyChangeNotification)notification;
			fsm.processEvent(new FsmEvent(1028, apcn));
		}
	}

}
