package com.dorlatro.appliance.daemon.vrpms;

import com.dorlatro.appliance.vrpms.VrpMediaServer;
import com.dorlatro.appliance.vrpms.VrpMediaServerConfiguration;
import com.dorlatro.appliance.vrpms.VrpMediaServerProperties;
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

public class VrpMediaServerDaemonContext
implements DaemonContext
{
	private static Logger logger = LoggerFactory.getLogger(VrpMediaServerDaemonContext.class);

	private VrpMediaServerConfiguration appConfig;
	private VrpMediaServer vrpMediaServer;
	private Object jmxLock;
	private ObjectName jmxConfigObjectName;
	private ObjectName jmxControlObjectName;
	
	public VrpMediaServerDaemonContext()
	{
		appConfig = null;
		vrpMediaServer = null;
		jmxLock = new Object();
		jmxConfigObjectName = null;
		jmxControlObjectName = null;
	}
	
	public boolean init(String cfgFileName)
	{
		synchronized (jmxLock) {
			VrpMediaServerProperties appProperties = new VrpMediaServerProperties(cfgFileName);
			logger.info("Application configuration: " + appProperties);
	    
			appConfig = new VrpMediaServerConfiguration(appProperties);
			jmxConfigObjectName = JMXUtility.getServiceConfigurationObjectName(appConfig.getClass().getSimpleName());
	    
			MBeanServer mbs = JMXAgent.getInstance().getMBeanServer();
			try {
				mbs.registerMBean(appConfig, jmxConfigObjectName);
			}
			catch (InstanceAlreadyExistsException | MBeanRegistrationException | NotCompliantMBeanException e) {
				logger.error("Cannot register VRP Media Server configuration object with JMX", e);
				return false;
			}
		}
	
		return true;
	}
	
	public void startProcessing()
	{
		synchronized (jmxLock) {
			if (vrpMediaServer != null) {
				return;
			}
			
			vrpMediaServer = new VrpMediaServer(appConfig);
			vrpMediaServer.start();
			appConfig.addNotificationListener(vrpMediaServer, null, null);
	    
			jmxControlObjectName = JMXUtility.getServiceContextControlObjectName(vrpMediaServer.getClass().getSimpleName());
	    
			MBeanServer mbs = JMXAgent.getInstance().getMBeanServer();
			try {
				mbs.registerMBean(vrpMediaServer, jmxControlObjectName);
			}
			catch (InstanceAlreadyExistsException | MBeanRegistrationException | NotCompliantMBeanException e) {
				logger.error("Cannot register VRP Media Server control object with JMX", e);
			}
		}
	}
	
	public void stopProcessing()
	{
		synchronized (jmxLock) {
			if (vrpMediaServer == null) {
				return;
			}
			try {
				appConfig.removeNotificationListener(vrpMediaServer);
			}
			catch (ListenerNotFoundException e) {
				// do nothing
			}
			vrpMediaServer.terminate();
	    
			MBeanServer mbs = JMXAgent.getInstance().getMBeanServer();
			if (mbs.isRegistered(jmxControlObjectName)) {
				try {
					mbs.unregisterMBean(jmxControlObjectName);
				} 
				catch (MBeanRegistrationException | InstanceNotFoundException e) {
					logger.warn("Cannot unregister VRP Media Server control object with JMX");
				}
			}
			
			vrpMediaServer = null;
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
				logger.warn("Cannot unregister VRP Media Server configuration object with JMX");
			}			
		}
	}
}
