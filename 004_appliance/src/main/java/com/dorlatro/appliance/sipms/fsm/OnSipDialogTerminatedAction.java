/*
 * Routes a SIP dialog-terminated event to the matching service UA. The UA is looked up first by
 * the dialog's Call-ID and then by an ID taken from the dialog's remote party. A missing ID is
 * logged as a warning. A lookup that finds no UA drops the event silently. Unlike the response,
 * timeout and transaction handlers, this one does not consult registration UAs.
 */
package com.dorlatro.appliance.sipms.fsm;

import com.dorlatro.appliance.sipms.sua.SipServiceUA;
import com.dorlatro.fsm.FsmGenericAction;
import com.dorlatro.fsm.FsmTransition;

import javax.sip.Dialog;
import javax.sip.DialogTerminatedEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class OnSipDialogTerminatedAction extends FsmGenericAction<DialogTerminatedEvent> {

	private static Logger logger = LoggerFactory.getLogger(OnSipDialogTerminatedAction.class);

	private SipMediaServerFsmContext fsmContext;
	
	public OnSipDialogTerminatedAction(SipMediaServerFsmContext fsmContext) {
		this.fsmContext = fsmContext;
	}
	
	@Override
	public FsmTransition execute(DialogTerminatedEvent event) {

		Dialog sipDialog = event.getDialog();

		// Is the SIP dialog for an existing SIP Service UA?
		
		if (logger.isDebugEnabled()) {
			logger.debug("SIP DLG terminated: " + sipDialog.getDialogId());
		}

		// The primary lookup needs the Call-ID, so without one the event is dropped here.
		String callId = fsmContext.sipHelper.getCallId(sipDialog);
		if (callId == null) {
			logger.warn("Ignoring SIP dialog, 'Call-ID' not present: " + sipDialog.getDialogId());
			return null;
		}
		
		SipServiceUA ua = fsmContext.suaMap.get(callId);
		if (ua == null) {
			
			// Fallback key taken from the dialog's remote party. It is used only when no UA is
			// stored under the Call-ID.
			String fromId = fsmContext.sipHelper.getFromId(sipDialog.getRemoteParty());
			if (fromId == null) {
				logger.warn("Ignoring SIP message, 'From' not present:" + sipDialog.getDialogId());
				return null;
			}
			
			ua = fsmContext.suaMap.get(fromId);
		}
				
		// Finding no UA under either key is not logged, and null is returned on every path.
		if (ua != null) {
			
			ua.processDialogTerminated(event);
		}
		
		return null;
	}
}
