package com.dorlatro.appliance.daemon.rtpms;

import com.dorlatro.daemon.JsvcDaemon;

public class RtpMediaServerDaemon
extends JsvcDaemon
{	
	public static void main(String[] cmdLineArgs)
	{
		RtpMediaServerDaemon daemon = new RtpMediaServerDaemon();
		daemon.cliMain(cmdLineArgs);
	}	
	
	public RtpMediaServerDaemon()
    {
        super(new RtpMediaServerDaemonContext());
    }
}
