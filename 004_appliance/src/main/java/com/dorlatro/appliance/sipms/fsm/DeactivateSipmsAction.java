/*
 * Tears down what ActivateSipmsAction built, in roughly reverse order. It cancels the license
 * timer, closes the IPC session sender, removes the SIP provider and stops the stack, then drops
 * the helpers, SUA and RUA maps and lists, the FSM timer and the audit log. Most steps check for
 * null first, so it can follow an activation that stopped part way.
 */
package com.dorlatro.appliance.sipms.fsm;

import com.dorlatro.fsm.FsmBasicAction;
import com.dorlatro.fsm.FsmTransition;

import gov.nist.javax.sip.EventWrapper;
import gov.nist.javax.sip.SipStackImpl;

import java.util.EventObject;

import javax.sip.ListeningPoint;
import javax.sip.ObjectInUseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DeactivateSipmsAction extends FsmBasicAction {

	private static Logger logger = LoggerFactory.getLogger(DeactivateSipmsAction.class);

	private SipMediaServerFsmContext fsmContext;

	public DeactivateSipmsAction(SipMediaServerFsmContext fsmContext) {
		this.fsmContext = fsmContext;
	}
	
	public void execute() {
		
		if (logger.isDebugEnabled()) logger.debug("Deactivating SIP Media Server ...");

		if (fsmContext.licenseEventFuture != null) {
			logger.info("Cancelling License Expiry Event timer ...");
			// This uses the same cancel-and-poll wait as the timer cancel actions; the future is
			// nulled only inside this branch.
			fsmContext.licenseEventFuture.cancel(true);
			while (!fsmContext.licenseEventFuture.isDone()) {
				try {
					Thread.sleep(500L);
				} catch (InterruptedException e) {
					// do nothing
				}
			}
			logger.info("Canceled License Expiry Event timer");
			fsmContext.licenseEventFuture = null;
		}
		
		fsmContext.suaContext = null;
		fsmContext.ruaContext = null;
		
		if (fsmContext.sessionTopicSender != null) {
			// Flushing before close pushes out anything still buffered. Close errors are
			// swallowed, and the field is nulled either way.
			fsmContext.sessionTopicSender.flush();
			try { fsmContext.sessionTopicSender.close(); } catch(Exception x) { }
			fsmContext.sessionTopicSender = null;
		}
		fsmContext.sessionTopicTracer = null;
		
		if (fsmContext.sipProvider != null) {
			// Listening points are deleted before the listener is removed and the provider
			// deleted. Each ObjectInUseException is only logged, so teardown carries on.
			ListeningPoint[] lps = fsmContext.sipProvider.getListeningPoints();
			for (ListeningPoint lp : lps) {
				try {
					fsmContext.sipStack.deleteListeningPoint(lp);
				} catch (ObjectInUseException oiux) {
					logger.error("Failed to delete SIP listening point", oiux);
				}
			}
			fsmContext.sipProvider.removeSipListener(fsmContext.sipListener);
			try {
				fsmContext.sipStack.deleteSipProvider(fsmContext.sipProvider);
			} catch (ObjectInUseException oiux) {
				logger.error("Failed to delete SIP provider", oiux);
			}
		}
		
		if (fsmContext.sipStack != null) {
			// Force the event scanner to stop and wake it with a dummy event
			SipStackImpl si = (SipStackImpl)fsmContext.sipStack;
			si.getEventScanner().forceStop();
			si.getEventScanner().addEvent(new EventWrapper(new EventObject(fsmContext.sipProvider), null));
			
			fsmContext.sipStack.stop();
		}
		
		fsmContext.sipStack = null;
		fsmContext.sipProvider = null;
		fsmContext.sipListener = null;
		fsmContext.sipHelper = null;
		fsmContext.sdpHelper = null;
		fsmContext.rtpAddressAllocator = null;
		
		if (fsmContext.suaMap != null) {
			fsmContext.suaMap.clear();
			fsmContext.suaMap = null;
		}
		
		if (fsmContext.ruaMap != null) {
			fsmContext.ruaMap.clear();
			fsmContext.ruaMap = null;
		}
		
		if (fsmContext.ruaIdList != null) {
			fsmContext.ruaIdList.clear();
			fsmContext.ruaIdList = null;
		}
		
		if (fsmContext.ruaIdRegisterList != null) {
			fsmContext.ruaIdRegisterList.clear();
			fsmContext.ruaIdRegisterList = null;
		}
		
		// The timer is shut down only after the license future has been cancelled above.
		if (fsmContext.fsmTimer != null) {
			fsmContext.fsmTimer.shutdown();
			fsmContext.fsmTimer = null;
		}
		
		// noticeLog itself is kept; activation clears its loggers and adds new ones.
		fsmContext.noticeLog.close();

		if (logger.isDebugEnabled()) logger.debug("SIP Media Server is no longer active");
	}

	@Override
	public FsmTransition onThrowable(Throwable t) {
		logger.error("Unexpected", t);
		return null;
	}
}
