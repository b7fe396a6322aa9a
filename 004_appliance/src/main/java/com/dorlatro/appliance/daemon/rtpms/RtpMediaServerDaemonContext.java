package com.dorlatro.appliance.daemon.rtpms;

import com.dorlatro.appliance.rtpms.RtpMediaServer;
import com.dorlatro.appliance.rtpms.RtpMediaServerConfiguration;
import com.dorlatro.appliance.rtpms.RtpMediaServerProperties;
import com.dorlatro.daemon.ServiceDaemonContext;

public class RtpMediaServerDaemonContext
extends ServiceDaemonContext<RtpMediaServerProperties, RtpMediaServerConfiguration, RtpMediaServer>
{
	public RtpMediaServerDaemonContext()
	{
		super("RTP Media Server");
	}

	@Override
	protected RtpMediaServerProperties newProperties(String cfgFileName)
	{
		return new RtpMediaServerProperties(cfgFileName);
	}

	@Override
	protected RtpMediaServerConfiguration newConfiguration(RtpMediaServerProperties appProperties)
	{
		return new RtpMediaServerConfiguration(appProperties);
	}

	@Override
	protected RtpMediaServer newService(RtpMediaServerConfiguration appConfig)
	{
		return new RtpMediaServer(appConfig);
	}
}
