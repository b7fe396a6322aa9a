package com.dorlatro.appliance.daemon.sipms;

import com.dorlatro.appliance.sipms.SipMediaServer;
import com.dorlatro.appliance.sipms.SipMediaServerConfiguration;
import com.dorlatro.appliance.sipms.SipMediaServerProperties;
import com.dorlatro.daemon.ServiceDaemonContext;

public class SipMediaServerDaemonContext
extends ServiceDaemonContext<SipMediaServerProperties, SipMediaServerConfiguration, SipMediaServer>
{
	public SipMediaServerDaemonContext()
	{
		super("SIP Media Server");
	}

	@Override
	protected SipMediaServerProperties newProperties(String cfgFileName)
	{
		return new SipMediaServerProperties(cfgFileName);
	}

	@Override
	protected SipMediaServerConfiguration newConfiguration(SipMediaServerProperties appProperties)
	{
		return new SipMediaServerConfiguration(appProperties);
	}

	@Override
	protected SipMediaServer newService(SipMediaServerConfiguration appConfig)
	{
		return new SipMediaServer(appConfig);
	}
}
