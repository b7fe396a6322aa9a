package com.dorlatro.appliance.daemon.arrs;

import com.dorlatro.appliance.arrs.AuditRestService;
import com.dorlatro.appliance.arrs.AuditRestServiceConfiguration;
import com.dorlatro.appliance.arrs.AuditRestServiceProperties;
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

public class AuditRestServiceDaemonContext
implements DaemonContext
{
	private static Logger logger = LoggerFactory.getLogger(AuditRestServiceDaemonContext.class);

	private AuditRestServiceConfiguration appConfig;
	private AuditRestService auditRestService;
	private Object jmxLock;
	private ObjectName jmxConfigObjectName;
	private ObjectName jmxControlObjectName;
	
	public AuditRestServiceDaemonContext()
	{
		appConfig = null;
		auditRestService = null;
		jmxLock = new Object();
		jmxConfigObjectName = null;
		jmxControlObjectName = null;
	}
	
	public boolean init(String cfgFileName)
	{
		synchronized (jmxLock) {
			AuditRestServiceProperties appProperties = new AuditRestServiceProperties(cfgFileName);
			logger.info("Application configuration: " + appProperties);
	    
			appConfig = new AuditRestServiceConfiguration(appProperties);
			jmxConfigObjectName = JMXUtility.getServiceConfigurationObjectName(appConfig.getClass().getSimpleName());
	    
			MBeanServer mbs = JMXAgent.getInstance().getMBeanServer();
			try {
				mbs.registerMBean(appConfig, jmxConfigObjectName);
			}
			catch (InstanceAlreadyExistsException | MBeanRegistrationException | NotCompliantMBeanException e) {
				logger.error("Cannot register Audit REST Service configuration object with JMX", e);
				return false;
			}
		}
	
		return true;
	}
	
	public void startProcessing()
	{
		synchronized (jmxLock) {
			if (auditRestService != null) {
				return;
			}
			
			auditRestService = new AuditRestService(appConfig);
			auditRestService.start();
			appConfig.addNotificationListener(auditRestService, null, null);
	    
			jmxControlObjectName = JMXUtility.getServiceContextControlObjectName(auditRestService.getClass().getSimpleName());
	    
			MBeanServer mbs = JMXAgent.getInstance().getMBeanServer();
			try {
				mbs.registerMBean(auditRestService, jmxControlObjectName);
			}
			catch (InstanceAlreadyExistsException | MBeanRegistrationException | NotCompliantMBeanException e) {
				logger.error("Cannot register Audit REST Service control object with JMX", e);
			}
		}
	}
	
	public void stopProcessing()
	{
		synchronized (jmxLock) {
			if (auditRestService == null) {
				return;
			}
			try {
				appConfig.removeNotificationListener(auditRestService);
			}
			catch (ListenerNotFoundException e) {
				// do nothing
			}
			auditRestService.terminate();
	    
			MBeanServer mbs = JMXAgent.getInstance().getMBeanServer();
			if (mbs.isRegistered(jmxControlObjectName)) {
				try {
					mbs.unregisterMBean(jmxControlObjectName);
				} 
				catch (MBeanRegistrationException | InstanceNotFoundException e) {
					logger.warn("Cannot unregister Audit REST Service control object with JMX");
				}
			}
			
			auditRestService = null;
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
				logger.warn("Cannot unregister Audit REST Service configuration object with JMX");
			}			
		}
	}
}
