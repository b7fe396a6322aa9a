package com.dorlatro.appliance.daemon.rtpms;

import com.dorlatro.appliance.rtpms.RtpMediaServer;
import com.dorlatro.appliance.rtpms.RtpMediaServerConfiguration;
import com.dorlatro.appliance.rtpms.RtpMediaServerProperties;
import com.dorlatro.daemon.DaemonContext;
import com.dorlatro.jmx.JMXAgent;
import com.dorlatro.jmx.JMXUtility;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RtpMediaServerDaemonContext
implements DaemonContext
{
	private static Logger logger = LoggerFactory.getLogger(RtpMediaServerDaemonContext.class);

	private RtpMediaServerConfiguration appConfig;
	private RtpMediaServer rtpMediaServer;
	private Object jmxLock;
	private ObjectName jmxConfigObjectName;
	private ObjectName jmxControlObjectName;
	
	public RtpMediaServerDaemonContext()
	{
		appConfig = null;
		rtpMediaServer = null;
		jmxLock = new Object();
		jmxConfigObjectName = null;
		jmxControlObjectName = null;
	}
	
	public boolean init(String cfgFileName)
	{
		synchronized (jmxLock) {
			RtpMediaServerProperties appProperties = new RtpMediaServerProperties(cfgFileName);
			logger.info("Application configuration: " + appProperties);
	    
			appConfig = new RtpMediaServerConfiguration(appProperties);
			jmxConfigObjectName = JMXUtility.getServiceConfigurationObjectName(appConfig.getClass().getSimpleName());
	    
			MBeanServer mbs = JMXAgent.getInstance().getMBeanServer();
			try {
				mbs.registerMBean(appConfig, jmxConfigObjectName);
			}
			catch (InstanceAlreadyExistsException | MBeanRegistrationException | NotCompliantMBeanException e) {
				logger.error("Cannot register RTP Media Server configuration object with JMX", e);
				return false;
			}
		}
	
		return true;
	}
	
	public void startProcessing()
	{
		synchronized (jmxLock) {
			if (rtpMediaServer != null) {
				return;
			}
			
			rtpMediaServer = new RtpMediaServer(appConfig);
			rtpMediaServer.start();
			appConfig.addNotificationListener(rtpMediaServer, null, null);
	    
			jmxControlObjectName = JMXUtility.getServiceContextControlObjectName(rtpMediaServer.getClass().getSimpleName());
	    
			MBeanServer mbs = JMXAgent.getInstance().getMBeanServer();
			try {
				mbs.registerMBean(rtpMediaServer, jmxControlObjectName);
			}
			catch (InstanceAlreadyExistsException | MBeanRegistrationException | NotCompliantMBeanException e) {
				logger.error("Cannot register RTP Media Server control object with JMX", e);
			}
		}
	}
	
	public void stopProcessing()
	{
		synchronized (jmxLock) {
			if (rtpMediaServer == null) {
				return;
			}
			try {
				appConfig.removeNotificationListener(rtpMediaServer);
			}
			catch (ListenerNotFoundException e) {
				// do nothing
			}
			rtpMediaServer.terminate();
	    
			MBeanServer mbs = JMXAgent.getInstance().getMBeanServer();
			if (mbs.isRegistered(jmxControlObjectName)) {
				try {
					mbs.unregisterMBean(jmxControlObjectName);
				} 
				catch (MBeanRegistrationException | InstanceNotFoundException e) {
					logger.warn("Cannot unregister RTP Media Server control object with JMX");
				}
			}
			
			rtpMediaServer = null;
		}
	}
	
	public void fini()
	{
		MBeanServer mbs = JMXAgent.getInstance().getMBeanServer();
		if (jmxConfigObjectName != null && mbs.isRegistered(jmxConfigObjectName)) {
			try {
				mbs.unregisterMBean(jmxConfigObjectName);
			} 
			catch (MBeanRegistrationException | InstanceNotFoundException e) {
				logger.warn("Cannot unregister RTP Media Server configuration object with JMX");
			}			
		}
	}
}
