/*
 * Drives the audit house keeper through the daemon lifecycle. init loads properties from the
 * config file, builds the configuration and registers it as a JMX MBean. startProcessing creates
 * and starts the AuditHouseKeeper, subscribes it to configuration notifications and registers it
 * as a control MBean, and stopProcessing undoes those steps in reverse. fini unregisters the
 * configuration MBean. startProcessing reads appConfig, so init must have run first.
 */
package com.dorlatro.appliance.daemon.arhk;

import com.dorlatro.appliance.arhk.AuditHouseKeeper;
import com.dorlatro.appliance.arhk.AuditHouseKeeperConfiguration;
import com.dorlatro.appliance.arhk.AuditHouseKeeperProperties;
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

public class AuditHouseKeeperDaemonContext
implements DaemonContext
{
	private static Logger logger = LoggerFactory.getLogger(AuditHouseKeeperDaemonContext.class);

	private AuditHouseKeeperConfiguration appConfig;
	private AuditHouseKeeper auditHouseKeeper;
	/**
	 * Monitor held by init, startProcessing and stopProcessing so their field updates and MBean
	 * registrations do not interleave; fini does not take it.
	 */
	private Object jmxLock;
	private ObjectName jmxConfigObjectName;
	private ObjectName jmxControlObjectName;
	
	public AuditHouseKeeperDaemonContext()
	{
		appConfig = null;
		auditHouseKeeper = null;
		jmxLock = new Object();
		jmxConfigObjectName = null;
		jmxControlObjectName = null;
	}
	
	public boolean init(String cfgFileName)
	{
		synchronized (jmxLock) {
			AuditHouseKeeperProperties appProperties = new AuditHouseKeeperProperties(cfgFileName);
			logger.info("Application configuration: " + appProperties);
	    
			appConfig = new AuditHouseKeeperConfiguration(appProperties);
			jmxConfigObjectName = JMXUtility.getServiceConfigurationObjectName(appConfig.getClass().getSimpleName());
	    
			MBeanServer mbs = JMXAgent.getInstance().getMBeanServer();
			try {
				mbs.registerMBean(appConfig, jmxConfigObjectName);
			}
			catch (InstanceAlreadyExistsException | MBeanRegistrationException | NotCompliantMBeanException e) {
				logger.error("Cannot register Audit House Keeper configuration object with JMX", e);
				// Signals a failed init, although appConfig and the object name have already been
				// assigned.
				return false;
			}
		}
	
		return true;
	}
	
	public void startProcessing()
	{
		synchronized (jmxLock) {
			// A second start while a keeper exists does nothing, so no second keeper or MBean is
			// created.
			if (auditHouseKeeper != null) {
				return;
			}
			
			auditHouseKeeper = new AuditHouseKeeper(appConfig);
			auditHouseKeeper.start();
			// Added after start so the running keeper receives notifications when the
			// configuration MBean changes.
			appConfig.addNotificationListener(auditHouseKeeper, null, null);
	    
			jmxControlObjectName = JMXUtility.getServiceContextControlObjectName(auditHouseKeeper.getClass().getSimpleName());
	    
			MBeanServer mbs = JMXAgent.getInstance().getMBeanServer();
			try {
				mbs.registerMBean(auditHouseKeeper, jmxControlObjectName);
			}
			catch (InstanceAlreadyExistsException | MBeanRegistrationException | NotCompliantMBeanException e) {
				// Only logged: the keeper keeps running and stays assigned, so stopProcessing can
				// still terminate it.
				logger.error("Cannot register Audit House Keeper control object with JMX", e);
			}
		}
	}
	
	public void stopProcessing()
	{
		synchronized (jmxLock) {
			if (auditHouseKeeper == null) {
				return;
			}
			try {
				// A missing listener is ignored so that termination below still happens.
				appConfig.removeNotificationListener(auditHouseKeeper);
			}
			catch (ListenerNotFoundException e) {
				// do nothing
			}
			auditHouseKeeper.terminate();
	    
			MBeanServer mbs = JMXAgent.getInstance().getMBeanServer();
			// Skips unregistering when registration failed in startProcessing.
			if (mbs.isRegistered(jmxControlObjectName)) {
				try {
					mbs.unregisterMBean(jmxControlObjectName);
				} 
				catch (MBeanRegistrationException | InstanceNotFoundException e) {
					logger.warn("Cannot unregister Audit House Keeper control object with JMX");
				}
			}
			
			// Clearing the field lets a later startProcessing build a fresh keeper.
			auditHouseKeeper = null;
		}
	}
	
	public void fini()
	{
		MBeanServer mbs = JMXAgent.getInstance().getMBeanServer();
		// Unregisters only if init's registration took effect.
		if (mbs.isRegistered(jmxConfigObjectName)) {
			try {
				mbs.unregisterMBean(jmxConfigObjectName);
			} 
			catch (MBeanRegistrationException | InstanceNotFoundException e) {
				logger.warn("Cannot unregister Audit House Keeper configuration object with JMX");
			}			
		}
	}
}
