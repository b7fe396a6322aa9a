package com.dorlatro.appliance.daemon.rtspms;

import com.dorlatro.appliance.rtspms.RtspMediaServer;
import com.dorlatro.appliance.rtspms.RtspMediaServerConfiguration;
import com.dorlatro.appliance.rtspms.RtspMediaServerProperties;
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

public class RtspMediaServerDaemonContext
implements DaemonContext
{
	private static Logger logger = LoggerFactory.getLogger(RtspMediaServerDaemonContext.class);

	private RtspMediaServerConfiguration appConfig;
	private RtspMediaServer rtspMediaServer;
	private Object jmxLock;
	private ObjectName jmxConfigObjectName;
	private ObjectName jmxControlObjectName;
	
	public RtspMediaServerDaemonContext()
	{
		appConfig = null;
		rtspMediaServer = null;
		jmxLock = new Object();
		jmxConfigObjectName = null;
		jmxControlObjectName = null;
	}
	
	public boolean init(String cfgFileName)
	{
		synchronized (jmxLock) {
			RtspMediaServerProperties appProperties = new RtspMediaServerProperties(cfgFileName);
			logger.info("Application configuration: " + appProperties);
	    
			appConfig = new RtspMediaServerConfiguration(appProperties);
			jmxConfigObjectName = JMXUtility.getServiceConfigurationObjectName(appConfig.getClass().getSimpleName());
	    
			MBeanServer mbs = JMXAgent.getInstance().getMBeanServer();
			try {
				mbs.registerMBean(appConfig, jmxConfigObjectName);
			}
			catch (InstanceAlreadyExistsException | MBeanRegistrationException | NotCompliantMBeanException e) {
				logger.error("Cannot register RTSP Media Server configuration object with JMX", e);
				return false;
			}
		}
	
		return true;
	}
	
	public void startProcessing()
	{
		synchronized (jmxLock) {
			if (rtspMediaServer != null) {
				return;
			}
			
			rtspMediaServer = new RtspMediaServer(appConfig);
			rtspMediaServer.start();
			appConfig.addNotificationListener(rtspMediaServer, null, null);
	    
			jmxControlObjectName = JMXUtility.getServiceContextControlObjectName(rtspMediaServer.getClass().getSimpleName());
	    
			MBeanServer mbs = JMXAgent.getInstance().getMBeanServer();
			try {
				mbs.registerMBean(rtspMediaServer, jmxControlObjectName);
			}
			catch (InstanceAlreadyExistsException | MBeanRegistrationException | NotCompliantMBeanException e) {
				logger.error("Cannot register RTSP Media Server control object with JMX", e);
			}
		}
	}
	
	public void stopProcessing()
	{
		synchronized (jmxLock) {
			if (rtspMediaServer == null) {
				return;
			}
			try {
				appConfig.removeNotificationListener(rtspMediaServer);
			}
			catch (ListenerNotFoundException e) {
				// do nothing
			}
			rtspMediaServer.terminate();
	    
			MBeanServer mbs = JMXAgent.getInstance().getMBeanServer();
			if (mbs.isRegistered(jmxControlObjectName)) {
				try {
					mbs.unregisterMBean(jmxControlObjectName);
				} 
				catch (MBeanRegistrationException | InstanceNotFoundException e) {
					logger.warn("Cannot unregister RTSP Media Server control object with JMX");
				}
			}
			
			rtspMediaServer = null;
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
				logger.warn("Cannot unregister RTSP Media Server configuration object with JMX");
			}			
		}
	}
}
