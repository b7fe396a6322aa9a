/*
 * Exposes a media server's lifecycle controls and status over JMX by handing everything to one
 * VrpMediaServerFsm built from the supplied configuration. Every control call, status read and
 * notification runs inside a synchronized block on a single private lock, so the state machine
 * handles one event or query at a time. Lifecycle commands and forwarded property-change
 * notifications each become an FsmEvent with a fixed numeric code.
 */
package com.dorlatro.appliance.vrpms;

import com.dorlatro.api.rmm.jmx.VrpMediaServerControlMXBean;
import com.dorlatro.appliance.vrpms.fsm.VrpMediaServerFsm;
import com.dorlatro.config.ApplicationPropertyChangeNotification;
import com.dorlatro.config.ApplicationPropertyListChangeNotification;
import com.dorlatro.fsm.FsmEvent;

import javax.management.Notification;
import javax.management.NotificationListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VrpMediaServer implements VrpMediaServerControlMXBean, NotificationListener
{
	private static Logger logger = LoggerFactory.getLogger(VrpMediaServer.class);
	/**
	 * Callers lock on this private monitor rather than on this, so outside code that synchronizes
	 * on the server object cannot block calls into the state machine.
	 */
	private Object requestLock; 
	private VrpMediaServerFsm fsm; 
		
	//	==========
	//	Public API (as invoked over the JMX interface)
	//	==========
	
	public VrpMediaServer(VrpMediaServerConfiguration appConfig)
	{
		// A null configuration fails here, before any state machine is created.
		if (appConfig == null)
			throw new IllegalArgumentException("Missing VRP Media Server configuration");
		requestLock = new Object(); 
		fsm = new VrpMediaServerFsm(appConfig);
		//	Initialisation event
		fsm.processEvent(new FsmEvent(1));
	}

	public void start()
	{
		synchronized(this.requestLock)
		{
			if (logger.isDebugEnabled()) 
				logger.debug("VRP Media Server starting ...");
			this.fsm.processEvent(new FsmEvent(1025));
		}
	}

	public void shutdown()
	{
		synchronized(this.requestLock)
		{
			if (logger.isDebugEnabled()) 
				logger.debug("VRP Media Server shuting down ...");
			this.fsm.processEvent(new FsmEvent(1026));
		}
	}

	public void terminate()
	{
		synchronized(this.requestLock)
		{
			if (logger.isDebugEnabled()) 
				logger.debug("VRP Media Server terminating ...");
			this.fsm.processEvent(new FsmEvent(1027));
		}
	}
	
	//	==========
	//	Other public state inspection 
	//	==========
	
	public boolean isActive()
	{
		boolean active; 
		// The value is copied into a local inside the lock and returned after the lock is
		// released; each getter below follows the same pattern.
		synchronized(this.requestLock)
		{
			active = fsm.isActive(); 
		}
		return active; 
	}

	public boolean isProcessing()
	{
		boolean processing; 
		synchronized(this.requestLock)
		{
			processing = fsm.isProcessing(); 
		}
		return processing; 
	}
	
	public int getLicensedSessionCount()
	{
		int licensedSessionCount; 
		synchronized(this.requestLock)
		{
			licensedSessionCount = fsm.getLicensedSessionCount(); 
		}
		return licensedSessionCount; 
	}

	public int getActiveSessionCount()
	{
		int activeSessionCount; 
		synchronized(this.requestLock)
		{
			activeSessionCount = fsm.getActiveSessionCount(); 
		}
		return activeSessionCount; 
	}

	public String getVersion()
	{
		String version; 
		synchronized(this.requestLock)
		{
			version = fsm.getVersion(); 
		}
		return version; 
	}
	
	@Override 
	public void handleNotification(Notification notification, Object handback)
	{
		// Notifications of other types are ignored without error; matching ones are passed to the
		// state machine as the event payload.
		synchronized(this.requestLock)
		{
			//	Forward property change notifications to the state machine
			if ((notification instanceof ApplicationPropertyChangeNotification)
				|| 
				(notification instanceof ApplicationPropertyListChangeNotification))
			{
				this.fsm.processEvent(new FsmEvent(1028, notification));
			}
		}
	}
}
