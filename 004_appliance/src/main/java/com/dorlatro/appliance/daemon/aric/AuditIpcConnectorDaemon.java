package com.dorlatro.appliance.daemon.aric;

import com.dorlatro.daemon.JsvcDaemon;

public class AuditIpcConnectorDaemon
extends JsvcDaemon
{	
	public static void main(String[] cmdLineArgs)
	{
		AuditIpcConnectorDaemon daemon = new AuditIpcConnectorDaemon();
		daemon.cliMain(cmdLineArgs);
	}	
	
	public AuditIpcConnectorDaemon()
    {
        super(new AuditIpcConnectorDaemonContext());
    }
}
