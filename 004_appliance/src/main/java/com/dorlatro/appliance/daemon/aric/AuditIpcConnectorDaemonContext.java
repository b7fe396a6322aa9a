package com.dorlatro.appliance.daemon.aric;

import com.dorlatro.appliance.aric.AuditIpcConnector;
import com.dorlatro.appliance.aric.AuditIpcConnectorConfiguration;
import com.dorlatro.appliance.aric.AuditIpcConnectorProperties;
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

public class AuditIpcConnectorDaemonContext
implements DaemonContext
{
	private static Logger logger = LoggerFactory.getLogger(AuditIpcConnectorDaemonContext.class);

	private AuditIpcConnectorConfiguration appConfig;
	private AuditIpcConnector auditIpcConnector;
	private Object jmxLock;
	private ObjectName jmxConfigObjectName;
	private ObjectName jmxControlObjectName;
	
	public AuditIpcConnectorDaemonContext()
	{
		appConfig = null;
		auditIpcConnector = null;
		jmxLock = new Object();
		jmxConfigObjectName = null;
		jmxControlObjectName = null;
	}
	
	public boolean init(String cfgFileName)
	{
		synchronized (jmxLock) {
			AuditIpcConnectorProperties appProperties = new AuditIpcConnectorProperties(cfgFileName);
			logger.info("Application configuration: " + appProperties);
	    
			appConfig = new AuditIpcConnectorConfiguration(appProperties);
			jmxConfigObjectName = JMXUtility.getServiceConfigurationObjectName(appConfig.getClass().getSimpleName());
	    
			MBeanServer mbs = JMXAgent.getInstance().getMBeanServer();
			try {
				mbs.registerMBean(appConfig, jmxConfigObjectName);
			}
			catch (InstanceAlreadyExistsException | MBeanRegistrationException | NotCompliantMBeanException e) {
				logger.error("Cannot register Audit IPC Connector configuration object with JMX", e);
				return false;
			}
		}
	
		return true;
	}
	
	public void startProcessing()
	{
		synchronized (jmxLock) {
			if (auditIpcConnector != null) {
				return;
			}
			
			auditIpcConnector = new AuditIpcConnector(appConfig);
			auditIpcConnector.start();
			appConfig.addNotificationListener(auditIpcConnector, null, null);
	    
			jmxControlObjectName = JMXUtility.getServiceContextControlObjectName(auditIpcConnector.getClass().getSimpleName());
	    
			MBeanServer mbs = JMXAgent.getInstance().getMBeanServer();
			try {
				mbs.registerMBean(auditIpcConnector, jmxControlObjectName);
			}
			catch (InstanceAlreadyExistsException | MBeanRegistrationException | NotCompliantMBeanException e) {
				logger.error("Cannot register Audit IPC Connector control object with JMX", e);
			}
		}
	}
	
	public void stopProcessing()
	{
		synchronized (jmxLock) {
			if (auditIpcConnector == null) {
				return;
			}
			try {
				appConfig.removeNotificationListener(auditIpcConnector);
			}
			catch (ListenerNotFoundException e) {
				// do nothing
			}
			auditIpcConnector.terminate();
	    
			MBeanServer mbs = JMXAgent.getInstance().getMBeanServer();
			if (mbs.isRegistered(jmxControlObjectName)) {
				try {
					mbs.unregisterMBean(jmxControlObjectName);
				} 
				catch (MBeanRegistrationException | InstanceNotFoundException e) {
					logger.warn("Cannot unregister Audit IPC Connector control object with JMX");
				}
			}
			
			auditIpcConnector = null;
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
				logger.warn("Cannot unregister Audit IPC Connector configuration object with JMX");
			}			
		}
	}
}
