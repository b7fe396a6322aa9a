package com.dorlatro.appliance.daemon.vrpms;

import com.dorlatro.daemon.JsvcDaemon;

public class VrpMediaServerDaemon
extends JsvcDaemon
{	
	public static void main(String[] cmdLineArgs)
	{
		VrpMediaServerDaemon daemon = new VrpMediaServerDaemon();
		daemon.cliMain(cmdLineArgs);
	}	
	
	public VrpMediaServerDaemon()
    {
        super(new VrpMediaServerDaemonContext());
    }
}
