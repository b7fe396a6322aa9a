/*
 * Handles SIP INFO requests during an active Acom recording: it acknowledges each INFO with 200
 * OK, drops repeats or out-of-order requests by CSeq, and passes XML metadata bodies to the
 * session manager. Each path returns a null transition, so the FSM stays in ACTIVE. The CSeq
 * high-water mark lives in the shared FSM context, so the order check spans every INFO in the
 * dialog.
 */
package com.dorlatro.appliance.sipms.sua.acom.fsm;

import com.dorlatro.appliance.sipms.sua.SipServiceUAContext;
import com.dorlatro.fsm.FsmGenericAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.protocol.acom.AcomException;
import com.dorlatro.protocol.acom.AcomXmlUtility;
import com.dorlatro.protocol.acom.xml.Metadata;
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

/** Defines an action to process a SIP INFO request */
class OnSipInfoAction extends FsmGenericAction<RequestEvent> {

	/** Logger */
	private static Logger					logger		= LoggerFactory.getLogger(OnSipInfoAction.class);
	
	/** FSM context */
	private AcomRecordingServiceUAFsmContext	fsmContext;
	
	/** SUA context */
	private SipServiceUAContext				suaContext;
	
	
	/** Constructor
	 * 
	 * @param fsmContext	FSM context
	 */
	public OnSipInfoAction(AcomRecordingServiceUAFsmContext fsmContext) {
		super();
		this.fsmContext			= fsmContext;
		this.suaContext			= this.fsmContext.suaContext;
	}

	@Override
	public FsmTransition execute(RequestEvent event) {
		/* acknowledge the INFO */
		ServerTransaction	sipServerTxn		= suaContext.sipHelper.getServerTransaction(event);
		if (sipServerTxn == null) {
			// Without a server transaction no response can be sent, so the INFO is ignored.
			return null;
		}
		Response	sipResponse		= suaContext.sipHelper.sendResponse(Response.OK, sipServerTxn, fsmContext.sipToTag, fsmContext.sipHeaders);
		if (sipResponse == null) {
			// If the OK could not be sent the body is not processed.
			return null;
		}

		/* gets SIP parameters */
		Request				sipRequest				= event.getRequest();
		CSeqHeader			cSeqHeader				= (CSeqHeader)sipRequest.getHeader(CSeqHeader.NAME);
		// Only strictly increasing CSeq values are processed; for example, after 5 was seen, INFOs
		// with CSeq 5 or 4 are dropped and 6 is accepted.
		if (cSeqHeader.getSeqNumber() <= fsmContext.lastSipInfoSeqNo) {
			return null;
		}
		// The mark is recorded before the body checks, so an INFO with an empty or unsupported
		// body still uses up its sequence number.
		fsmContext.lastSipInfoSeqNo		= cSeqHeader.getSeqNumber();
		ContentLengthHeader	contentLengthHeader		= (ContentLengthHeader)sipRequest.getHeader(ContentLengthHeader.NAME);
		// A body length of zero means no metadata, so nothing more is done.
		if (contentLengthHeader.getContentLength() <= 0) {
			return null;
		}
		ContentTypeHeader	contentTypeHeader		= (ContentTypeHeader)sipRequest.getHeader(ContentTypeHeader.NAME);
		
		// Only the one XML content subtype is parsed; any other subtype is logged and answered
		// with 415.
		if ("vnd.zetron.log+xml".compareTo(contentTypeHeader.getContentSubType()) == 0) {
			/* get the metadata */
			byte[]			infoContent			= (byte[])sipRequest.getRawContent();

			try {
				/* deserialize the metadata */
				Metadata	md	= AcomXmlUtility.fromXml(new String(infoContent));
			
				/* process metadata */
				fsmContext.sessionManager.handleMetadata(md);
			} catch (AcomException e) {
				// Parse failures are logged here and answered with 415 Unsupported Media Type on
				// the same transaction.
				LogUtility.error(logger, fsmContext.sipCallId, "Invalid metadata", e);
				/* send SIP unsupported content error */
				suaContext.sipHelper.sendResponse(Response.UNSUPPORTED_MEDIA_TYPE, sipServerTxn);
			}
		}
		else {
			// The unmatched subtype is included in the log to show what the remote side sent.
			LogUtility.error(logger, fsmContext.sipCallId, "Unsupported INFO content: " + contentTypeHeader.getContentSubType());
			/* send SIP unsupported content error */
			suaContext.sipHelper.sendResponse(Response.UNSUPPORTED_MEDIA_TYPE, sipServerTxn);
		}
		
		// No transition is returned, so the FSM stays in ACTIVE whatever the INFO contained.
		return null;
	}

	@Override
	public FsmTransition onThrowable(Throwable t, RequestEvent event) {
		LogUtility.error(logger, fsmContext.sipCallId, "Unexpected", t);
		// Errors are only logged; returning null keeps the FSM in its current state.
		return null;
	}

}
