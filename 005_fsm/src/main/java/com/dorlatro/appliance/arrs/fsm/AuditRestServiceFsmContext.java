/*
 * Holds the state shared by activation and deactivation: the configuration, the CXF server factory
 * and server, the FSM timer and the pending licence-expiry future. Activation fills these fields,
 * and deactivation releases them and sets them to null.
 */
package com.dorlatro.appliance.arrs.fsm;

import com.dorlatro.appliance.arrs.AuditRestServiceConfiguration;
import com.dorlatro.fsm.FsmContext;
import com.dorlatro.fsm.FsmTimer;

import java.util.concurrent.ScheduledFuture;

import org.apache.cxf.endpoint.Server;
import org.apache.cxf.jaxrs.JAXRSServerFactoryBean;

class AuditRestServiceFsmContext
	extends FsmContext<AuditRestServiceFsm>
{
	public AuditRestServiceConfiguration appConfig;
	public JAXRSServerFactoryBean jaxrsServerFactory;
	public Server jaxrsServer;
	public FsmTimer fsmTimer;
	public ScheduledFuture<?> licenseEventFuture;

	public AuditRestServiceFsmContext(AuditRestServiceFsm fsm)
	{
		super(fsm);
	}
}
