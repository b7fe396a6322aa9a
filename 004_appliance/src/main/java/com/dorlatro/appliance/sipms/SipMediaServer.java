/*
 * Exposes the SIP Media Server as a JMX control bean and as a listener for configuration changes,
 * turning each management call into an event or a query on one state machine. The constructor
 * builds the state machine from the configuration and feeds it the initialization event at once,
 * so start, shutdown and terminate only reach a machine that has already been initialized. Every
 * public method takes the same lock, so operator commands, status reads and change notifications
 * reach the state machine one at a time.
 */
package com.dorlatro.appliance.sipms;

import com.dorlatro.api.rmm.jmx.SipMediaServerControlMXBean;
import com.dorlatro.appliance.sipms.fsm.SipMediaServerFsm;
import com.dorlatro.config.ApplicationPropertyChangeNotification;
import com.dorlatro.fsm.FsmEvent;

import javax.management.Notification;
import javax.management.NotificationListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is the main control class SIP Media Server application.
 */
public class SipMediaServer implements SipMediaServerControlMXBean, NotificationListener
{
	private static Logger logger = LoggerFactory.getLogger(SipMediaServer.class);

	/**
	 * Single monitor shared by all the public methods; holding it around each processEvent or
	 * query keeps a status read from interleaving with a state change in progress.
	 */
	private 			  Object  				requestLock;
	private               SipMediaServerFsm 	fsm;
	/**
	 * Construct the Media Server controller
	 * @param appConfig Configuration for the Media Server
	 */
	public SipMediaServer(SipMediaServerConfiguration appConfig)
	{
		// A null configuration fails here, before any state machine is created.
		if (appConfig == null)
		{
			throw new IllegalArgumentException("Missing SIP Media Server configuration");
		}
		requestLock = new Object();
		fsm = new SipMediaServerFsm(appConfig);
		// Initialization event
		fsm.processEvent(new FsmEvent(1));
	}
	
	@Override
	public void start()
	{
		synchronized(requestLock)
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("SIP Media Server starting ...");
			}
			// Start, shutdown and terminate differ only in the event code they send; the state
			// machine decides what each code does in its current state.
			fsm.processEvent(new FsmEvent(1025));	
		}
	}

	@Override
	public void shutdown()
	{
		synchronized(requestLock)
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("SIP Media Server shuting down ...");
			}
			fsm.processEvent(new FsmEvent(1026));
		}
	}

	@Override
	public void terminate()
	{
		synchronized(requestLock)
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("SIP Media Server terminating ...");
			}
			fsm.processEvent(new FsmEvent(1027));	
		}
	}

	@Override
	public boolean isActive()
	{
		synchronized(requestLock)
		{
			return fsm.isActive();
		}
	}

	@Override
	public boolean isProcessing()
	{
		synchronized(requestLock)
		{
			return fsm.isProcessing();
		}
	}

	@Override
	public int getLicensedSessionCount()
	{
		synchronized(requestLock)
		{
			return fsm.getLicensedSessionCount();
		}
	}

	@Override
	public int getActiveSessionCount()
	{
		synchronized(requestLock)
		{
			return fsm.getActiveSessionCount();
		}
	}

	@Override
	public String getVersion()
	{
		synchronized(requestLock)
		{
			return fsm.getVersion();
		}
	}

	@Override
	public void handleNotification(Notification notification, Object handback)
	{
		synchronized(requestLock)
		{
			// Notifications of any other type return without reaching the state machine.
			if ((notification instanceof ApplicationPropertyChangeNotification) == false)
			{
				return;
			}

			// The whole notification becomes the event's payload, so the state machine receives
			// the change details together with the event.
			ApplicationPropertyChangeNotification apcn = (ApplicationPropertyChangeNotification) notification;
			// Application configuration change event
			fsm.processEvent(new FsmEvent(1028, apcn));
		}
	}
}
