package com.dorlatro.appliance.daemon.sipms;

import com.dorlatro.appliance.sipms.SipMediaServer;
import com.dorlatro.appliance.sipms.SipMediaServerConfiguration;
import com.dorlatro.appliance.sipms.SipMediaServerProperties;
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

public class SipMediaServerDaemonContext
implements DaemonContext
{
	private static Logger logger = LoggerFactory.getLogger(SipMediaServerDaemonContext.class);

	private SipMediaServerConfiguration appConfig;
	private SipMediaServer sipMediaServer;
	private Object jmxLock;
	private ObjectName jmxConfigObjectName;
	private ObjectName jmxControlObjectName;
	
	public SipMediaServerDaemonContext()
	{
		appConfig = null;
		sipMediaServer = null;
		jmxLock = new Object();
		jmxConfigObjectName = null;
		jmxControlObjectName = null;
	}
	
	public boolean init(String cfgFileName)
	{
		synchronized (jmxLock) {
			SipMediaServerProperties appProperties = new SipMediaServerProperties(cfgFileName);
			logger.info("Application configuration: " + appProperties);
	    
			appConfig = new SipMediaServerConfiguration(appProperties);
			jmxConfigObjectName = JMXUtility.getServiceConfigurationObjectName(appConfig.getClass().getSimpleName());
	    
			MBeanServer mbs = JMXAgent.getInstance().getMBeanServer();
			try {
				mbs.registerMBean(appConfig, jmxConfigObjectName);
			}
			catch (InstanceAlreadyExistsException | MBeanRegistrationException | NotCompliantMBeanException e) {
				logger.error("Cannot register SIP Media Server configuration object with JMX", e);
				return false;
			}
		}
	
		return true;
	}
	
	public void startProcessing()
	{
		synchronized (jmxLock) {
			if (sipMediaServer != null) {
				return;
			}
			
			sipMediaServer = new SipMediaServer(appConfig);
			sipMediaServer.start();
			appConfig.addNotificationListener(sipMediaServer, null, null);
	    
			jmxControlObjectName = JMXUtility.getServiceContextControlObjectName(sipMediaServer.getClass().getSimpleName());
	    
			MBeanServer mbs = JMXAgent.getInstance().getMBeanServer();
			try {
				mbs.registerMBean(sipMediaServer, jmxControlObjectName);
			}
			catch (InstanceAlreadyExistsException | MBeanRegistrationException | NotCompliantMBeanException e) {
				logger.error("Cannot register SIP Media Server control object with JMX", e);
			}
		}
	}
	
	public void stopProcessing()
	{
		synchronized (jmxLock) {
			if (sipMediaServer == null) {
				return;
			}
			try {
				appConfig.removeNotificationListener(sipMediaServer);
			}
			catch (ListenerNotFoundException e) {
				// do nothing
			}
			sipMediaServer.terminate();
	    
			MBeanServer mbs = JMXAgent.getInstance().getMBeanServer();
			if (mbs.isRegistered(jmxControlObjectName)) {
				try {
					mbs.unregisterMBean(jmxControlObjectName);
				} 
				catch (MBeanRegistrationException | InstanceNotFoundException e) {
					logger.warn("Cannot unregister SIP Media Server control object with JMX");
				}
			}
			
			sipMediaServer = null;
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
				logger.warn("Cannot unregister SIP Media Server configuration object with JMX");
			}			
		}
	}
}
