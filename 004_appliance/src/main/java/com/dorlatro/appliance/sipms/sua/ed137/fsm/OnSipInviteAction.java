/*
 * Answers an INVITE for a recording session. It records the dialog, sends 180 Ringing, checks that
 * the body is an SDP offer and replies 200 OK with an answer built around the RTSP address. A bad
 * or missing offer gets 415 or 400 and goes through the overridden fail, which also ends the
 * dialog. A missing transaction or dialog, or a 180 or 200 that cannot be sent, goes through the
 * base fail, which leaves the dialog alone.
 */
package com.dorlatro.appliance.sipms.sua.ed137.fsm;

import com.dorlatro.appliance.sipms.sua.SipServiceUAContext;
import com.dorlatro.fsm.FsmPassFailAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.util.LogUtility;

import javax.sdp.SdpException;
import javax.sdp.SdpParseException;
import javax.sdp.SessionDescription;
import javax.sip.RequestEvent;
import javax.sip.ServerTransaction;
import javax.sip.header.ContentLengthHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class OnSipInviteAction extends FsmPassFailAction<RequestEvent> {
	private static Logger logger = LoggerFactory.getLogger(OnSipInviteAction.class);
	
	private ED137RecordingServiceUAFsmContext fsmContext;
	private SipServiceUAContext suaContext;
	/**
	 * Kept in a field so onThrowable can answer 500 on the same transaction.
	 */
	private ServerTransaction sipServerTxn;
	
	public OnSipInviteAction(ED137RecordingServiceUAFsmContext fsmContext) {
		this(fsmContext, null, null);
	}
	
    public OnSipInviteAction(ED137RecordingServiceUAFsmContext fsmContext, FsmTransition passTransition, FsmTransition failTransition) {
        super(passTransition, failTransition);
        this.fsmContext = fsmContext;
		suaContext = fsmContext.suaContext;
    }
    
    @Override
	protected FsmTransition fail(RequestEvent event) {
        EndProcessingAction endAction = new EndProcessingAction(fsmContext);
        endAction.execute();
        
    	return super.fail(event);
    }

    public FsmTransition execute(RequestEvent event) {
    	
    	sipServerTxn = suaContext.sipHelper.getServerTransaction(event);
        if (sipServerTxn == null) {
        	return super.fail(event);
        }

        fsmContext.sipDialog = sipServerTxn.getDialog();
        if (fsmContext.sipDialog == null) {
        	// The SIP stack must create dialogs automatically for getDialog to return one here.
        	logger.error("UA requires javax.sip.AUTOMATIC_DIALOG_SUPPORT=ON");
        	return super.fail(event);
        }
        
        // A null result means the 180 was not sent; the dialog is left as is and the base fail is
        // taken.
        Response sipResponse = suaContext.sipHelper.sendResponse(Response.RINGING, sipServerTxn, fsmContext.sipToTag, fsmContext.sipHeaders);
        if (sipResponse == null) {
	    	return super.fail(event);
        }

        Request sipRequest = event.getRequest();
        ContentLengthHeader contentLengthHeader = (ContentLengthHeader)sipRequest.getHeader(ContentLengthHeader.NAME);
	    // A body is required: a Content-Length of 0 goes to the 400 branch below.
	    if (contentLengthHeader.getContentLength() > 0)
	    {
	    	ContentTypeHeader contentTypeHeader = (ContentTypeHeader)sipRequest.getHeader(ContentTypeHeader.NAME);
	    	// Only the subtype is checked, case-sensitively: application/sdp passes, while
	    	// application/json or SDP in capitals gets 415.
	    	if (0 != "sdp".compareTo(contentTypeHeader.getContentSubType())) {
	            suaContext.sipHelper.sendResponse(Response.UNSUPPORTED_MEDIA_TYPE, sipServerTxn);
	    		
	        	// Unsupported media content
		    	return fail(event);	
	    	}

		    SessionDescription offerSd = null;
	        byte[] sdContent = sipRequest.getRawContent();
	        try {
				// The raw body is decoded with the platform default charset before it is parsed.
				offerSd = suaContext.sdpHelper.getSessionDescription(new String(sdContent));
			}
			catch (SdpParseException e) {
		    	LogUtility.error(logger, fsmContext.sessionId, "Invalid SD offer", e);
	            suaContext.sipHelper.sendResponse(Response.UNSUPPORTED_MEDIA_TYPE, sipServerTxn);
	            
	        	// Unsupported media content
		    	return fail(event);	
			}
	        
	        try {
	    		SessionDescription answerSd = suaContext.sdpHelper.getED137AnswerSessionDescription(offerSd, fsmContext.rtspSocketAddress);

				// The 200 OK carries the same To tag as the 180, so both responses belong to one
				// dialog.
				sipResponse = suaContext.sipHelper.sendResponse(Response.OK, sipServerTxn, fsmContext.sipToTag, fsmContext.sipHeaders, answerSd);
		        if (sipResponse == null) {
			    	return super.fail(event);
		        }
			}
			catch (SdpException e) {
		    	LogUtility.error(logger, fsmContext.sessionId, "Invalid SD offer", e);
	            suaContext.sipHelper.sendResponse(Response.UNSUPPORTED_MEDIA_TYPE, sipServerTxn);
	            
	        	// Unsupported media content
		    	return fail(event);
			}
	    }
	    else
	    {
	    	// Missing SD data
	    	LogUtility.error(logger, fsmContext.sessionId, "Missing SD offer");
            suaContext.sipHelper.sendResponse(Response.BAD_REQUEST, sipServerTxn);
            
        	// Bad request
	    	return fail(event);
	    }
    	        
        return pass(event);
    }

    /**
     * sipServerTxn is still null if the throwable arose before it was assigned; the overridden
     * fail then ends any recorded dialog.
     */
    public FsmTransition onThrowable(Throwable t, RequestEvent event) {
    	LogUtility.error(logger, fsmContext.sessionId, "Unexpected", t);
        suaContext.sipHelper.sendResponse(Response.SERVER_INTERNAL_ERROR, sipServerTxn);
        
        return fail(event);
    }
}
