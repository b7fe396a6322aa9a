package com.dorlatro.appliance.daemon.rtspms;

import com.dorlatro.appliance.rtspms.RtspMediaServer;
import com.dorlatro.appliance.rtspms.RtspMediaServerConfiguration;
import com.dorlatro.appliance.rtspms.RtspMediaServerProperties;
import com.dorlatro.daemon.ServiceDaemonContext;

public class RtspMediaServerDaemonContext
extends ServiceDaemonContext<RtspMediaServerProperties, RtspMediaServerConfiguration, RtspMediaServer>
{
	public RtspMediaServerDaemonContext()
	{
		super("RTSP Media Server");
	}

	@Override
	protected RtspMediaServerProperties newProperties(String cfgFileName)
	{
		return new RtspMediaServerProperties(cfgFileName);
	}

	@Override
	protected RtspMediaServerConfiguration newConfiguration(RtspMediaServerProperties appProperties)
	{
		return new RtspMediaServerConfiguration(appProperties);
	}

	@Override
	protected RtspMediaServer newService(RtspMediaServerConfiguration appConfig)
	{
		return new RtspMediaServer(appConfig);
	}
}
