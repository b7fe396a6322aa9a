/*
 * Applies a SIP UPDATE to a running call. The call's UAS processes the request, then the near-end
 * and far-end addresses are read from parameters of the From SIP URI. If the far end differs from
 * the active participants, the active non-near-end participants are closed and the new far end is
 * added to the session metadata. The metadata is then serialized to XML and routed as an UPDATE
 * session message stamped with the sequencer's window start time. Every failure path also runs
 * EndProcessingAction.
 */
package com.dorlatro.appliance.sipms.sua.bib.fsm;

import com.dorlatro.appliance.sipms.sua.SipServiceUAContext;
import com.dorlatro.appliance.sipms.sua.bib.uas.BibSipUAS;
import com.dorlatro.fsm.FsmPassFailAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.ipc.topic.session.SessionIpcMessage;
import com.dorlatro.ipc.topic.session.SessionIpcMessageType;
import com.dorlatro.metadata.Participant;
import com.dorlatro.metadata.xml.SessionMetaDataXmlUtility;
import com.dorlatro.util.LogUtility;

import java.util.Date;
import java.util.List;

import javax.sip.RequestEvent;
import javax.sip.address.SipURI;
import javax.sip.address.URI;
import javax.sip.header.FromHeader;
import javax.sip.message.Request;
import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class OnSipUpdateAction extends FsmPassFailAction<RequestEvent> {

	private static Logger logger = LoggerFactory.getLogger(OnSipUpdateAction.class);
	
	private BibServiceUAFsmContext fsmContext;
	private SipServiceUAContext suaContext;
	private BibServiceUAFsmActionUtility fsmActionUtility;
	
	public OnSipUpdateAction(BibServiceUAFsmContext fsmContext, BibServiceUAFsmActionUtility fsmActionUtility) {
		this(fsmContext, fsmActionUtility, null, null);
	}
	
	public OnSipUpdateAction(BibServiceUAFsmContext fsmContext, BibServiceUAFsmActionUtility fsmActionUtility,
			FsmTransition passTransition, FsmTransition failTransition) {
		super(passTransition, failTransition);
		this.fsmContext = fsmContext;
		
		this.suaContext = this.fsmContext.suaContext;
		this.fsmActionUtility = fsmActionUtility;
	}

	/**
	 * Every failure, including one reached through onThrowable, first runs EndProcessingAction
	 * with this context and utility, then takes the base fail transition.
	 */
	@Override
	protected FsmTransition fail(RequestEvent event) {
		
		EndProcessingAction endProcessingAction = new EndProcessingAction(this.fsmContext, this.fsmActionUtility);
		endProcessingAction.execute();
		
		return super.fail(event);
	}	
	
	@Override
	public FsmTransition execute(RequestEvent event) {
		Request sipRequest = event.getRequest();
	
		String callId = this.suaContext.sipHelper.getCallId(sipRequest);
		
		BibSipUAS sipUas = this.fsmContext.uasMap.get(callId);
		
		sipUas.processRequest(event);

		// A UAS that finished while handling the UPDATE fails the action, which also runs
		// EndProcessingAction.
		if (sipUas.isProcessingComplete()) {
			return fail(event);
		}
		
		this.fsmActionUtility.flushRtpAvpStreams();
		
		// The flush's return value is ignored here. The change time is the sequencer's window
		// start, so leave times, join times and the IPC timestamp all share it.
		long updateTime = this.fsmContext.mediaMessageSequencer.getWindowStartTimeStamp();
		
		FromHeader fromHeader = (FromHeader) sipRequest.getHeader(FromHeader.NAME);
		URI fromUri = fromHeader.getAddress().getURI();
		// A From URI that is not a SIP URI skips the participant change and the IPC message, and
		// the action still passes.
		if (fromUri.isSipURI()) {
			SipURI sipUri = (SipURI) fromUri;
			
			String nearEndAddr = sipUri.getParameter("x-nearendaddr");
			// An absent or empty parameter fails the action.
			if ((nearEndAddr == null) || ("".compareTo(nearEndAddr)) == 0) {
				return fail(event);
			}
			
			String farEndAddr = sipUri.getParameter("x-farendaddr");
			if ((farEndAddr == null) || ("".compareTo(farEndAddr)) == 0) {
				return fail(event);
			}
			
			// Any active participant, meaning one with no leave time, whose address matches
			// neither end marks a new far end. For example, active A as the near end plus B, with
			// x-farendaddr C, gives true. With x-farendaddr B it stays false and the list is
			// unchanged.
			boolean isNewFarEnd = false;
			
			List<Participant> pList = this.fsmContext.sessionMetaData.getParticipants();
			for (Participant p : pList) {

				if (p.getLeaveDateTime() != null) continue;
				
				if (p.getAddress().compareTo(nearEndAddr) == 0) continue;
				
				if (p.getAddress().compareTo(farEndAddr) == 0) continue;
			
				isNewFarEnd = true;
			}
			
			if (isNewFarEnd) {
				// This closes every active participant other than the near end. Leave is set to
				// updateTime and duration to leave minus join in milliseconds, so B joined at 1000
				// with updateTime 5000 gets 4000.
				for (Participant p : pList) {
					if (p.getLeaveDateTime() != null) continue;
					
					if (p.getAddress().compareTo(nearEndAddr) == 0) continue;
					
					p.setLeaveDateTime(new Date(updateTime));
					p.setDuration(p.getLeaveDateTime().getTime() - p.getJoinDateTime().getTime());
				}
				
				// Add the new far end
				Participant p = new Participant();
				p.setJoinDateTime(new Date(updateTime));
				p.setAddress(farEndAddr);
				p.setDisplayName(farEndAddr);
				p.setOriginator(Boolean.FALSE);
				p.setAsserted(Boolean.FALSE);
				pList.add(p);
			}
			
			// The UPDATE message is sent with the next session sequence number whenever both
			// parameters are present, even if no participant changed.
			SessionIpcMessage sessionIpcMsg = new SessionIpcMessage();
			sessionIpcMsg.messageType = SessionIpcMessageType.UPDATE;
			sessionIpcMsg.sequenceNumber = this.suaContext.sessionTopicSeqNoGenerator.getNextSeqNo(this.fsmContext.sessionId);
			sessionIpcMsg.sessionId = this.fsmContext.sessionId;
			sessionIpcMsg.timeStamp = updateTime;
			
			try {
				sessionIpcMsg.messagePayload = SessionMetaDataXmlUtility.toXmlBytes(this.fsmContext.sessionMetaData);
			} catch (JAXBException e) {
				LogUtility.error(logger, this.fsmContext.sessionId, "Cannot create IPC payload", e);
			}
			
			this.suaContext.sessionTopicSender.route(sessionIpcMsg, this.fsmContext.sessionId);
		}
		
		return pass(event);
	}

	@Override
	public FsmTransition onThrowable(Throwable t, RequestEvent event) {
		LogUtility.error(logger, this.fsmContext.sessionId, "Unexpected", t);
		return fail(event);
	}

}
