package com.dorlatro.appliance.daemon.vrpms;

import com.dorlatro.appliance.vrpms.VrpMediaServer;
import com.dorlatro.appliance.vrpms.VrpMediaServerConfiguration;
import com.dorlatro.appliance.vrpms.VrpMediaServerProperties;
import com.dorlatro.daemon.ServiceDaemonContext;

public class VrpMediaServerDaemonContext
extends ServiceDaemonContext<VrpMediaServerProperties, VrpMediaServerConfiguration, VrpMediaServer>
{
	public VrpMediaServerDaemonContext()
	{
		super("VRP Media Server");
	}

	@Override
	protected VrpMediaServerProperties newProperties(String cfgFileName)
	{
		return new VrpMediaServerProperties(cfgFileName);
	}

	@Override
	protected VrpMediaServerConfiguration newConfiguration(VrpMediaServerProperties appProperties)
	{
		return new VrpMediaServerConfiguration(appProperties);
	}

	@Override
	protected VrpMediaServer newService(VrpMediaServerConfiguration appConfig)
	{
		return new VrpMediaServer(appConfig);
	}
}
