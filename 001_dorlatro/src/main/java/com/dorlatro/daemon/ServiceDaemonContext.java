package com.dorlatro.daemon;

import com.dorlatro.api.rmm.jmx.ServiceControlMXBean;
import com.dorlatro.config.ApplicationConfiguration;
import com.dorlatro.config.ApplicationProperties;
import com.dorlatro.jmx.JMXAgent;
import com.dorlatro.jmx.JMXUtility;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.NotCompliantMBeanException;
import javax.management.NotificationListener;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The daemon context of a service, shaped like the audit house keeper's: its configuration is
 * registered with JMX on init, the service is made, started and registered with JMX on start,
 * follows its configuration's change notifications, and is terminated and unregistered on stop.
 *
 * @param <P> the service's application properties
 * @param <C> the service's configuration (MXBean)
 * @param <S> the service (control MXBean)
 */
public abstract class ServiceDaemonContext<P extends ApplicationProperties, C extends ApplicationConfiguration,
		S extends ServiceControlMXBean & NotificationListener>
implements DaemonContext
{
	private final Logger logger = LoggerFactory.getLogger(getClass());

	private final String serviceName;
	private C appConfig;
	private S service;
	private Object jmxLock;
	private ObjectName jmxConfigObjectName;
	private ObjectName jmxControlObjectName;

	/**
	 * @param serviceName the service's name in log messages
	 */
	protected ServiceDaemonContext(String serviceName)
	{
		this.serviceName = serviceName;
		appConfig = null;
		service = null;
		jmxLock = new Object();
		jmxConfigObjectName = null;
		jmxControlObjectName = null;
	}

	protected abstract P newProperties(String cfgFileName);

	protected abstract C newConfiguration(P appProperties);

	protected abstract S newService(C appConfig);

	public boolean init(String cfgFileName)
	{
		synchronized (jmxLock) {
			P appProperties = newProperties(cfgFileName);
			logger.info("Application configuration: " + appProperties);
	    
			appConfig = newConfiguration(appProperties);
			jmxConfigObjectName = JMXUtility.getServiceConfigurationObjectName(appConfig.getClass().getSimpleName());
	    
			MBeanServer mbs = JMXAgent.getInstance().getMBeanServer();
			try {
				mbs.registerMBean(appConfig, jmxConfigObjectName);
			}
			catch (InstanceAlreadyExistsException | MBeanRegistrationException | NotCompliantMBeanException e) {
				logger.error("Cannot register " + serviceName + " configuration object with JMX", e);
				return false;
			}
		}
	
		return true;
	}
	
	public void startProcessing()
	{
		synchronized (jmxLock) {
			if (service != null) {
				return;
			}
			
			service = newService(appConfig);
			service.start();
			appConfig.addNotificationListener(service, null, null);
	    
			jmxControlObjectName = JMXUtility.getServiceContextControlObjectName(service.getClass().getSimpleName());
	    
			MBeanServer mbs = JMXAgent.getInstance().getMBeanServer();
			try {
				mbs.registerMBean(service, jmxControlObjectName);
			}
			catch (InstanceAlreadyExistsException | MBeanRegistrationException | NotCompliantMBeanException e) {
				logger.error("Cannot register " + serviceName + " control object with JMX", e);
			}
		}
	}
	
	public void stopProcessing()
	{
		synchronized (jmxLock) {
			if (service == null) {
				return;
			}
			try {
				appConfig.removeNotificationListener(service);
			}
			catch (ListenerNotFoundException e) {
				// do nothing
			}
			service.terminate();
	    
			MBeanServer mbs = JMXAgent.getInstance().getMBeanServer();
			if (mbs.isRegistered(jmxControlObjectName)) {
				try {
					mbs.unregisterMBean(jmxControlObjectName);
				} 
				catch (MBeanRegistrationException | InstanceNotFoundException e) {
					logger.warn("Cannot unregister " + serviceName + " control object with JMX");
				}
			}
			
			service = null;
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
				logger.warn("Cannot unregister " + serviceName + " configuration object with JMX");
			}			
		}
	}
}
