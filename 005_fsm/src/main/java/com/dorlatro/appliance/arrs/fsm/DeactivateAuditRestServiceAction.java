/*
 * Tears the audit REST service down in a fixed order: cancel the licence-expiry future, stop and
 * destroy the server, shut down the CXF bus, shut down the FSM timer, reset HyperExpress, then
 * close the audit DB. Each context resource is null-checked, so the action also runs when
 * activation never happened or stopped part way. Fields are cleared afterwards, so a later run
 * skips them.
 */
package com.dorlatro.appliance.arrs.fsm;

import com.strategicgains.hyperexpress.HyperExpress;
import com.dorlatro.appliance.ardb.AuditHTwoDB;
import com.dorlatro.fsm.FsmBasicAction;
import com.dorlatro.fsm.FsmTransition;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DeactivateAuditRestServiceAction
	extends FsmBasicAction
{
	private static Logger logger = LoggerFactory.getLogger(DeactivateAuditRestServiceAction.class);

	private AuditRestServiceFsmContext fsmContext;

	public DeactivateAuditRestServiceAction(AuditRestServiceFsmContext fsmContext)
	{
		super();
		this.fsmContext = fsmContext;
	}

	public void execute()
	{
		if (logger.isDebugEnabled())
			logger.debug("Deactivating Audit REST Service ...");

		if (fsmContext.licenseEventFuture != null)
		{
			logger.info("Cancelling License Expiry Event timer ...");
			fsmContext.licenseEventFuture.cancel(true);
			// Polls every 500 ms until the cancelled task reports done. Interrupts are ignored, so
			// the loop only ends once isDone() returns true.
			while (!fsmContext.licenseEventFuture.isDone())
			{
				try
				{
					Thread.sleep(500);
				}
				catch (InterruptedException e)
				{
				}
			}
			logger.info("Canceled License Expiry Event timer");
			fsmContext.licenseEventFuture = null;
		}
		
		if ((fsmContext.jaxrsServer != null) && (fsmContext.jaxrsServer.isStarted()))
		{
			fsmContext.jaxrsServer.stop();
			fsmContext.jaxrsServer.destroy();
		}
		if (fsmContext.jaxrsServerFactory != null)
			fsmContext.jaxrsServerFactory.getBus().shutdown(true);
		fsmContext.jaxrsServer = null;
		fsmContext.jaxrsServerFactory = null;

		if (fsmContext.fsmTimer != null)
		{
			fsmContext.fsmTimer.shutdown();
			fsmContext.fsmTimer = null;
		}

		HyperExpress.reset();
		
		AuditHTwoDB.getInstance().close();

		if (logger.isDebugEnabled())
			logger.debug("Audit REST Service is no longer active");
	}

	/**
	 * Logs the throwable and returns null instead of a transition.
	 */
	public FsmTransition onThrowable(Throwable t)
	{
		logger.error("Unexpected", t);
		return null;
	}
}
