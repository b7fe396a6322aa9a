package com.dorlatro.appliance.rtspms.sm.ed137.part4b.fsm;

import com.dorlatro.fsm.FsmPassFailAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.metadata.SessionEndReason;
import com.dorlatro.util.LogUtility;

import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.rtsp.RtspResponseStatuses;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A finite state machine (FSM) action to handle an ANNOUNCE message from a client. 
 * <p>
 * <ul>
 * <li> Create session meta-data 
 * <li> Prepare the RTSP response.
 * </ul>
 */
class OnRtspAnnounceAction extends FsmPassFailAction<FullHttpRequest> {

	// CONSTANTS

	private static Logger logger = LoggerFactory.getLogger(OnRtspAnnounceAction.class);

	// MEMBERS

	private RtspED137Part4BRecordingSessionFsmContext fsmContext;
	private RtspED137Part4BRecordingSessionFsmActionUtility fsmActionUtility;

	// TYPE SPECIFIC CONSTRUCTORS

	/**
	 * Creates the action.
	 * 
	 * @param fsmContext The recording session finite state machine context.
	 * @param fsmActionUtility The recording session finite state machine utility.
	 * @param passTransition The transition on success.
	 * @param failTransition The transition on failure.  
	 */
	public OnRtspAnnounceAction(RtspED137Part4BRecordingSessionFsmContext fsmContext, RtspED137Part4BRecordingSessionFsmActionUtility fsmActionUtility, FsmTransition passTransition, FsmTransition failTransition) {
		super(passTransition, failTransition);
		this.fsmContext = fsmContext;
		this.fsmActionUtility = fsmActionUtility;
	}

	// INTERFACE [FsmGenericAction] IMPLEMENTATION

	/**
	 * Notifies the session termination with an INTERNAL_ERROR end reason before failing.
	 * 
	 * @param httpRequest The RTSP Http request object.
	 * @return The fail transition. 
	 */
	@Override
	protected FsmTransition fail(FullHttpRequest httpRequest) {
		// A client that announced is told about the failed session: an ANNOUNCEMENT followed by an
		// END with reason INTERNAL_ERROR, sent before the base fail transition.
		NotifyTerminatedAction notifyAction = new NotifyTerminatedAction(this.fsmContext);
		notifyAction.setEndReason(SessionEndReason.INTERNAL_ERROR);
		notifyAction.execute();
		return super.fail(httpRequest);
	}

	@Override
	public FsmTransition execute(FullHttpRequest httpRequest) {
		// Item 1: Session meta-data
		this.fsmActionUtility.createSessionMetaData(httpRequest);

		// Item 2: RTSP Response
		this.fsmContext.rtspResponse = this.fsmActionUtility.getResponse(httpRequest, RtspResponseStatuses.OK);
		
		// The OK response is stored in the context rather than sent here.
		return this.pass(httpRequest);
	}

	@Override
	public FsmTransition onThrowable(Throwable throwable, FullHttpRequest httpRequest) {
		LogUtility.error(logger, this.fsmContext.sessionId, "Unexpected", throwable);
		// The error response is set before fail(), which also sends the termination messages.
		this.fsmContext.rtspResponse = this.fsmActionUtility.getResponse(httpRequest, RtspResponseStatuses.INTERNAL_SERVER_ERROR);
		return this.fail(httpRequest);
	}

}
