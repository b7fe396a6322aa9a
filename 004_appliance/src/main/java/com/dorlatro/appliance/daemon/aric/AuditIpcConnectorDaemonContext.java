package com.dorlatro.appliance.daemon.aric;

import com.dorlatro.appliance.aric.AuditIpcConnector;
import com.dorlatro.appliance.aric.AuditIpcConnectorConfiguration;
import com.dorlatro.appliance.aric.AuditIpcConnectorProperties;
import com.dorlatro.daemon.ServiceDaemonContext;

public class AuditIpcConnectorDaemonContext
extends ServiceDaemonContext<AuditIpcConnectorProperties, AuditIpcConnectorConfiguration, AuditIpcConnector>
{
	public AuditIpcConnectorDaemonContext()
	{
		super("Audit IPC Connector");
	}

	@Override
	protected AuditIpcConnectorProperties newProperties(String cfgFileName)
	{
		return new AuditIpcConnectorProperties(cfgFileName);
	}

	@Override
	protected AuditIpcConnectorConfiguration newConfiguration(AuditIpcConnectorProperties appProperties)
	{
		return new AuditIpcConnectorConfiguration(appProperties);
	}

	@Override
	protected AuditIpcConnector newService(AuditIpcConnectorConfiguration appConfig)
	{
		return new AuditIpcConnector(appConfig);
	}
}
