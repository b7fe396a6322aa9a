package com.dorlatro.appliance.daemon.arrs;

import com.dorlatro.daemon.JsvcDaemon;

public class AuditRestServiceDaemon
extends JsvcDaemon
{	
	public static void main(String[] cmdLineArgs)
	{
		AuditRestServiceDaemon daemon = new AuditRestServiceDaemon();
		daemon.cliMain(cmdLineArgs);
	}	
	
	public AuditRestServiceDaemon()
    {
        super(new AuditRestServiceDaemonContext());
    }
}
