package com.dorlatro.appliance.daemon.sipms;

import com.dorlatro.daemon.JsvcDaemon;

public class SipMediaServerDaemon
extends JsvcDaemon
{	
	public static void main(String[] cmdLineArgs)
	{
		SipMediaServerDaemon daemon = new SipMediaServerDaemon();
		daemon.cliMain(cmdLineArgs);
	}	
	
	public SipMediaServerDaemon()
    {
        super(new SipMediaServerDaemonContext());
    }
}
