/*
 * Handles incoming INFO requests. It answers each one with 200 OK, ignores requests whose CSeq is
 * not above the last one handled, and passes bodies of type application/dtmf or
 * application/dtmf-relay to the session event stream. Every path, including onThrowable, returns
 * null, so INFO never supplies a transition.
 */
package com.dorlatro.appliance.sipms.sua.sip.fsm;

import com.dorlatro.appliance.sipms.sua.SipServiceUAContext;
import com.dorlatro.fsm.FsmGenericAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.protocol.sip.dtmf.DtmfContent;
import com.dorlatro.protocol.sip.dtmf.DtmfRelayContent;
import com.dorlatro.util.LogUtility;

import javax.sip.RequestEvent;
import javax.sip.ServerTransaction;
import javax.sip.header.CSeqHeader;
import javax.sip.header.ContentLengthHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class OnSipInfoAction extends FsmGenericAction<RequestEvent>
{
	private static Logger    logger = LoggerFactory.getLogger(OnSipInfoAction.class);

	private SipRecordingServiceUAFsmContext fsmContext;
	private SipServiceUAContext suaContext;
	
	public OnSipInfoAction(SipRecordingServiceUAFsmContext fsmContext)
	{
		this.fsmContext  = fsmContext;
		this.suaContext  = this.fsmContext.suaContext;
	}
	
	@Override
	public FsmTransition execute(RequestEvent event)
	{
		ServerTransaction sipServerTxn = suaContext.sipHelper.getServerTransaction(event);
		// Without a server transaction no reply is sent and the body is not looked at.
		if (sipServerTxn == null) return null;
		
		Response sipResponse = suaContext.sipHelper.sendResponse(Response.OK,
			       sipServerTxn,
			       fsmContext.sipToTag,
			       fsmContext.sipHeaders);
		// If the 200 OK cannot be sent, the body is left unprocessed.
		if (sipResponse == null) return null;
		
		Request sipRequest = event.getRequest();
		
		//
		// Ensure that we don't re-process previously processed
		// INFO requests
		//
		CSeqHeader cSeqHeader = (CSeqHeader)sipRequest.getHeader(CSeqHeader.NAME);
		// The check comes after the reply, so repeated requests are still answered but their body
		// is handled only once. For example, with a last value of 5, CSeq 5 is ignored, while 6 is
		// processed and becomes the new last value.
		if (cSeqHeader.getSeqNumber() <= fsmContext.lastSipInfoSeqNo) {
			return null;
		} else {
			fsmContext.lastSipInfoSeqNo = cSeqHeader.getSeqNumber();
		}
		
		// The header is cast and read without a null check, so the request must carry
		// Content-Length; a body of length zero is skipped.
		ContentLengthHeader contentLengthHeader = (ContentLengthHeader)sipRequest.getHeader(ContentLengthHeader.NAME);
		if (contentLengthHeader.getContentLength() <= 0) return null;
		
		ContentTypeHeader contentTypeHeader = (ContentTypeHeader)sipRequest.getHeader(ContentTypeHeader.NAME);
		
		// compareTo with zero is an exact, case-sensitive string match.
		if ("application".compareTo(contentTypeHeader.getContentType()) == 0) {
			
			byte[] infoContent = sipRequest.getRawContent();
			
			if ("dtmf".compareTo(contentTypeHeader.getContentSubType()) == 0) {
				DtmfContent dc = new DtmfContent();
				// new String uses the platform default charset to decode the body.
				dc.setContent(new String(infoContent));
				fsmContext.sipEventStream.handleDtmfContent(dc);
			} else if ("dtmf-relay".compareTo(contentTypeHeader.getContentSubType()) == 0) {
				DtmfRelayContent drc = new DtmfRelayContent();
				drc.setContent(new String(infoContent));
				fsmContext.sipEventStream.handleDtmfContent(drc);				
			}
		}
		// Any other content type or subtype is answered but otherwise ignored.
		return null;
	}
	
	/**
	 * Logs the throwable and returns null, so the state stays as it is.
	 */
	@Override
	public FsmTransition onThrowable(Throwable t, RequestEvent event)
	{
		LogUtility.error(logger,
				         fsmContext.sessionId,
				         "Unexpected", t);
		
		return null;
	}
}
