package com.dorlatro.appliance.daemon.rtspms;

import com.dorlatro.daemon.JsvcDaemon;

public class RtspMediaServerDaemon
extends JsvcDaemon
{	
	public static void main(String[] cmdLineArgs)
	{
		RtspMediaServerDaemon daemon = new RtspMediaServerDaemon();
		daemon.cliMain(cmdLineArgs);
	}	
	
	public RtspMediaServerDaemon()
    {
        super(new RtspMediaServerDaemonContext());
    }
}
