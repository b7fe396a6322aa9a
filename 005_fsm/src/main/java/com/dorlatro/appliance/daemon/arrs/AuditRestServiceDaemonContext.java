package com.dorlatro.appliance.daemon.arrs;

import com.dorlatro.appliance.arrs.AuditRestService;
import com.dorlatro.appliance.arrs.AuditRestServiceConfiguration;
import com.dorlatro.appliance.arrs.AuditRestServiceProperties;
import com.dorlatro.daemon.ServiceDaemonContext;

public class AuditRestServiceDaemonContext
extends ServiceDaemonContext<AuditRestServiceProperties, AuditRestServiceConfiguration, AuditRestService>
{
	public AuditRestServiceDaemonContext()
	{
		super("Audit REST Service");
	}

	@Override
	protected AuditRestServiceProperties newProperties(String cfgFileName)
	{
		return new AuditRestServiceProperties(cfgFileName);
	}

	@Override
	protected AuditRestServiceConfiguration newConfiguration(AuditRestServiceProperties appProperties)
	{
		return new AuditRestServiceConfiguration(appProperties);
	}

	@Override
	protected AuditRestService newService(AuditRestServiceConfiguration appConfig)
	{
		return new AuditRestService(appConfig);
	}
}
