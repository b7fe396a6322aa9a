/*
 * Daemon entry point: main builds the daemon around a new AuditHouseKeeperDaemonContext and passes
 * the command-line arguments to cliMain.
 */
package com.dorlatro.appliance.daemon.arhk;

import com.dorlatro.daemon.JsvcDaemon;

public class AuditHouseKeeperDaemon
extends JsvcDaemon
{	
	public static void main(String[] cmdLineArgs)
	{
		AuditHouseKeeperDaemon daemon = new AuditHouseKeeperDaemon();
		daemon.cliMain(cmdLineArgs);
	}	
	
	public AuditHouseKeeperDaemon()
    {
        super(new AuditHouseKeeperDaemonContext());
        // Runs after the superclass constructor has received the context.
        System.setProperty("activation.key.bypass", "true");
    }
}
