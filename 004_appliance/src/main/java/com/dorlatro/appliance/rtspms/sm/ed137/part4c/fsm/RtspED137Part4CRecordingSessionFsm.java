/*
 * Runs the RTSP recording session for one ED-137/4C client as a state machine that moves from
 * ANNOUNCING through STARTING, CONNECTING or ACTIVE, and RECORDING or RECORDING no-CRD, to FINAL.
 * Each state is an inner class that getState builds on demand; its getAction turns an incoming
 * event id into an action object, which may carry the transitions it is allowed to take. All
 * states and actions share one context object. Request handling stores the RTSP reply there, and
 * getRtspResponse reads it back. Each RTSP request also refreshes a timestamp that isIdle checks.
 * The public accessors hold the inherited requestLock.
 */
package com.dorlatro.appliance.rtspms.sm.ed137.part4c.fsm;

import com.dorlatro.appliance.rtspms.sm.RtspRecordingSessionContext;
import com.dorlatro.fsm.Fsm;
import com.dorlatro.fsm.FsmAction;
import com.dorlatro.fsm.FsmActionSequence;
import com.dorlatro.fsm.FsmBasicAction;
import com.dorlatro.fsm.FsmEvent;
import com.dorlatro.fsm.FsmState;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.fsm.FsmTransitionAction;
import com.dorlatro.metadata.SessionEndReason;
import com.dorlatro.stream.rtsp.server.RtspServerSessionHelper;
import com.dorlatro.util.LogUtility;

import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.rtsp.RtspResponseStatuses;

import java.util.Hashtable;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * requestLock and currentState, used by the accessors at the end, are inherited from Fsm.
 */
public class RtspED137Part4CRecordingSessionFsm extends Fsm {
    // LOGGING SETUP
    private static Logger logger = LoggerFactory.getLogger(RtspED137Part4CRecordingSessionFsm.class);

    // FSM events
    public static final int END_PROCESSING_EVENT_ID = 0x00000401;
    /**
     * Event ids are only matched in the getAction switches, and state ids only in getState. So the
     * overlap in values, such as 0x401 being both END_PROCESSING_EVENT_ID and STARTING_STATE_ID,
     * never causes a clash.
     */
    public static final int RTSP_ANNOUNCE_EVENT_ID = 0x00000402;
    public static final int RTSP_SETUP_EVENT_ID = 0x00000403;
    public static final int RTSP_RECORD_EVENT_ID = 0x00000404;
    public static final int RTSP_PAUSE_EVENT_ID = 0x00000405;
    public static final int RTSP_TEARDOWN_EVENT_ID = 0x00000406;
    public static final int RTSP_SET_PARAMETER_EVENT_ID = 0x00000407;
    public static final int RTSP_GET_PARAMETER_EVENT_ID = 0x00000408;
    public static final int RTSP_INTERLEAVED_EVENT_ID = 0x00000409;
    public static final int RTSP_EXCEPTION_EVENT_ID = 0x0000040A;
    public static final int RTP_CONNECT_EVENT_ID = 0x0000040B;
    public static final int RTP_EVENT_ID = 0x0000040C;

    // FSM states
    private static final int ANNOUNCING_STATE_ID = 0x00000001;
    /**
     * These ids are the keys getState switches on. ANNOUNCING and FINAL sit outside the 0x40x
     * range used by the other states.
     */
    private static final int STARTING_STATE_ID = 0x00000401;
    private static final int CONNECTING_STATE_ID = 0x00000402;
    private static final int ACTIVE_STATE_ID = 0x00000403;
    private static final int RECORDING_STATE_ID = 0x00000404;
    private static final int RECORDING_NOCRD_STATE_ID = 0x00000405;
    private static final int FINAL_STATE_ID = 0x00000002;

    /**
     * Created in the constructor and passed to every action. It is the shared store for the
     * response, the streams, the caches and the session id.
     */
    private RtspED137Part4CRecordingSessionFsmContext fsmContext;
    private RtspED137Part4CRecordingSessionFsmActionUtility fsmActionUtility;
    /**
     * Wall-clock milliseconds of the last RTSP request, set at construction and in every RTSP
     * request case. It is not set for end-processing, exception, RTP, interleaved or RTP-connect
     * events.
     */
    private long rtspRequestTime;


    /**
     * Accepts only ANNOUNCE and SET_PARAMETER. Other RTSP methods are rejected and the session
     * goes straight to FINAL without a NotifyTerminatedAction, unlike the error paths of the later
     * states. Exception and RTP events fall to the default and get no action.
     */
    private class AnnouncingState extends FsmState {
	protected FsmBasicAction getEntryAction() {
	    if (logger.isDebugEnabled()) {
		LogUtility.debug(logger, fsmContext.sessionId, "ED-137/4C Session in ANNOUNCING state");
	    }

	    // A null entry action means entering this state only logs.
	    return null;
	}

	/**
	 * A null return means this state has no action for the event.
	 */
	protected FsmAction getAction(FsmEvent<?> e) {
	    switch (e.getId()) {
	    case END_PROCESSING_EVENT_ID:
		return new FsmTransitionAction(FINAL_STATE_ID);

	    case RTSP_ANNOUNCE_EVENT_ID:
		// The time is refreshed before the action is built, so isIdle counts this request even if
		// the action ends the session.
		rtspRequestTime = System.currentTimeMillis();
		// The action chooses between the STARTING and FINAL transitions passed here.
		return new OnRtspAnnounceAction(fsmContext, fsmActionUtility,
						new FsmTransition(STARTING_STATE_ID),
						new FsmTransition(FINAL_STATE_ID));

	    case RTSP_SETUP_EVENT_ID:
	    case RTSP_RECORD_EVENT_ID:
	    case RTSP_PAUSE_EVENT_ID:
	    case RTSP_TEARDOWN_EVENT_ID:
	    case RTSP_GET_PARAMETER_EVENT_ID: {
		rtspRequestTime = System.currentTimeMillis();

		// RTSP request events must carry a FullHttpRequest as their argument, or this cast throws
		// ClassCastException.
		FullHttpRequest httpRequest = (FullHttpRequest) e.getArgument();
		// The rejection reply is left in the context, where getRtspResponse returns it to the
		// caller.
		fsmContext.rtspResponse = fsmActionUtility.getResponse(httpRequest, RtspResponseStatuses.METHOD_NOT_VALID);
		LogUtility.warn(logger, fsmContext.sessionId, ("RTSP Session in ANNOUNCING state received unexpected RTSP " + httpRequest.method()));

		return new FsmTransitionAction(FINAL_STATE_ID);
	    }

	    case RTSP_SET_PARAMETER_EVENT_ID:
		rtspRequestTime = System.currentTimeMillis();

		// A SET_PARAMETER before ANNOUNCE has its own action, which is only offered the FINAL
		// transition.
		return new OnRtspSetParameterPreAnnounceAction(fsmContext, fsmActionUtility,
							       new FsmTransition(FINAL_STATE_ID));

	    default:
		return null;
	    }
	}

	public AnnouncingState() {
	    super(ANNOUNCING_STATE_ID);
	}
    }


    /**
     * Waits for SETUP after a successful ANNOUNCE. Every path out of this state other than SETUP
     * adds NotifyTerminatedAction before the transition to FINAL.
     */
    private class StartingState extends FsmState {
	protected FsmBasicAction getEntryAction() {
	    if (logger.isDebugEnabled()) {
		LogUtility.debug(logger, fsmContext.sessionId, "ED-137/4C Session in STARTING state");
	    }

	    return null;
	}

	protected FsmAction getAction(FsmEvent<?> e) {
	    switch (e.getId()) {
	    case END_PROCESSING_EVENT_ID: {
		FsmActionSequence actionSequence = new FsmActionSequence();
		// The notification is added to the sequence ahead of the transition, so it is queued while
		// the session is still in STARTING.
		actionSequence.add(new NotifyTerminatedAction(fsmContext));
		actionSequence.add(new FsmTransitionAction(FINAL_STATE_ID));

		return actionSequence;
	    }

	    case RTSP_SETUP_EVENT_ID:
		rtspRequestTime = System.currentTimeMillis();
		// The setup action can move to CONNECTING or ACTIVE, or end in FINAL, depending on its own
		// outcome.
		return new OnRtspSetupAction(fsmContext, fsmActionUtility,
					     new FsmTransition(CONNECTING_STATE_ID),
					     new FsmTransition(ACTIVE_STATE_ID),
					     new FsmTransition(FINAL_STATE_ID));

	    case RTSP_ANNOUNCE_EVENT_ID:
	    case RTSP_RECORD_EVENT_ID:
	    case RTSP_PAUSE_EVENT_ID:
	    case RTSP_TEARDOWN_EVENT_ID:
	    case RTSP_SET_PARAMETER_EVENT_ID:
	    case RTSP_GET_PARAMETER_EVENT_ID: {
		rtspRequestTime = System.currentTimeMillis();

		FullHttpRequest httpRequest = (FullHttpRequest) e.getArgument();
		fsmContext.rtspResponse = fsmActionUtility.getResponse(httpRequest, RtspResponseStatuses.METHOD_NOT_VALID);
		LogUtility.warn(logger, fsmContext.sessionId, ("RTSP Session in STARTING state received unexpected RTSP " + httpRequest.method()));

		FsmActionSequence actionSequence = new FsmActionSequence();
		actionSequence.add(new NotifyTerminatedAction(fsmContext));
		actionSequence.add(new FsmTransitionAction(FINAL_STATE_ID));

		return actionSequence;
	    }

	    case RTSP_EXCEPTION_EVENT_ID: {
		LogUtility.warn(logger, fsmContext.sessionId,
				"Unexpected problem for RTSP Session in STARTING state", (Throwable) e.getArgument());

		FsmActionSequence actionSequence = new FsmActionSequence();
		actionSequence.add(new NotifyTerminatedAction(fsmContext));
		actionSequence.add(new FsmTransitionAction(FINAL_STATE_ID));

		return actionSequence;
	    }

	    default:
		return null;
	    }
	}

	public StartingState() {
	    super(STARTING_STATE_ID);
	}
    }


    /**
     * Waits for the RTP connection. RTP_CONNECT moves to ACTIVE. Every terminating path adds
     * CancelRtpConnectActivityAction first, then the termination notice, then the transition to
     * FINAL.
     */
    private class ConnectingState extends FsmState {
	protected FsmBasicAction getEntryAction() {
	    if (logger.isDebugEnabled()) {
		LogUtility.debug(logger, fsmContext.sessionId, "ED-137/4C Session in CONNECTING state");
	    }

	    return null;
	}

	protected FsmAction getAction(FsmEvent<?> e) {
	    switch (e.getId()) {
	    case END_PROCESSING_EVENT_ID: {
		FsmActionSequence actionSequence = new FsmActionSequence();
		actionSequence.add(new CancelRtpConnectActivityAction(fsmContext));
		actionSequence.add(new NotifyTerminatedAction(fsmContext));
		actionSequence.add(new FsmTransitionAction(FINAL_STATE_ID));

		return actionSequence;
	    }

	    case RTSP_ANNOUNCE_EVENT_ID:
	    case RTSP_PAUSE_EVENT_ID: {
		rtspRequestTime = System.currentTimeMillis();

		FullHttpRequest httpRequest = (FullHttpRequest) e.getArgument();
		fsmContext.rtspResponse = fsmActionUtility.getResponse(httpRequest, RtspResponseStatuses.METHOD_NOT_VALID);
		LogUtility.warn(logger, fsmContext.sessionId, ("RTSP Session in CONNECTING state received unexpected RTSP " + httpRequest.method()));

		FsmActionSequence actionSequence = new FsmActionSequence();
		actionSequence.add(new CancelRtpConnectActivityAction(fsmContext));
		actionSequence.add(new NotifyTerminatedAction(fsmContext));
		actionSequence.add(new FsmTransitionAction(FINAL_STATE_ID));

		return actionSequence;
	    }

	    case RTSP_SETUP_EVENT_ID: {
		rtspRequestTime = System.currentTimeMillis();

		FullHttpRequest httpRequest = (FullHttpRequest) e.getArgument();
		// A second SETUP gets AGGREGATE_OPERATION_NOT_ALLOWED, but the null action leaves the
		// state unchanged.
		fsmContext.rtspResponse = fsmActionUtility.getResponse(httpRequest, RtspResponseStatuses.AGGREGATE_OPERATION_NOT_ALLOWED);
		return null;
	    }

	    case RTSP_RECORD_EVENT_ID: {
		rtspRequestTime = System.currentTimeMillis();

		FullHttpRequest httpRequest = (FullHttpRequest) e.getArgument();
		// RECORD before the RTP connection exists gets status 464 with the reason "Data Transport
		// Not Ready Yet", built on the spot because it is not a predefined constant. The session
		// stays in CONNECTING.
		fsmContext.rtspResponse = fsmActionUtility.getResponse(httpRequest, new HttpResponseStatus(464, "Data Transport Not Ready Yet"));
		return null;
	    }

	    case RTSP_TEARDOWN_EVENT_ID: {
		rtspRequestTime = System.currentTimeMillis();

		FullHttpRequest httpRequest = (FullHttpRequest) e.getArgument();
		// TEARDOWN here is answered with OK even though the session ends, unlike ANNOUNCE and
		// PAUSE, which get METHOD_NOT_VALID.
		fsmContext.rtspResponse = fsmActionUtility.getResponse(httpRequest, RtspResponseStatuses.OK);

		FsmActionSequence actionSequence = new FsmActionSequence();
		actionSequence.add(new CancelRtpConnectActivityAction(fsmContext));
		actionSequence.add(new NotifyTerminatedAction(fsmContext));
		actionSequence.add(new FsmTransitionAction(FINAL_STATE_ID));

		return actionSequence;
	    }

	    case RTSP_EXCEPTION_EVENT_ID: {
		LogUtility.warn(logger, fsmContext.sessionId,
				"Unexpected problem for RTSP Session in CONNECTING state", (Throwable) e.getArgument());

		FsmActionSequence actionSequence = new FsmActionSequence();
		actionSequence.add(new CancelRtpConnectActivityAction(fsmContext));
		actionSequence.add(new NotifyTerminatedAction(fsmContext));
		actionSequence.add(new FsmTransitionAction(FINAL_STATE_ID));

		return actionSequence;
	    }

	    case RTSP_SET_PARAMETER_EVENT_ID:
		rtspRequestTime = System.currentTimeMillis();

		// No transitions are supplied here, whereas ACTIVE passes a FINAL transition to the same
		// action class.
		return new OnRtspSetParameterPreRecordAction(fsmContext, fsmActionUtility, null, null);

	    case RTP_CONNECT_EVENT_ID:
		// The timestamp is not refreshed because this event is not an RTSP request.
		return new FsmTransitionAction(ACTIVE_STATE_ID);

	    case RTSP_GET_PARAMETER_EVENT_ID:
		rtspRequestTime = System.currentTimeMillis();

		return new OnRtspGetParameterAction(fsmContext, fsmActionUtility);

	    default:
		return null;
	    }
	}

	public ConnectingState() {
	    super(CONNECTING_STATE_ID);
	}
    }


    /**
     * Transport is ready and RECORD is awaited. On terminating paths, sessionInstance decides
     * whether a termination notice is sent.
     */
    private class ActiveState extends FsmState {
	protected FsmBasicAction getEntryAction() {
	    if (logger.isDebugEnabled()) {
		LogUtility.debug(logger, fsmContext.sessionId, "ED-137/4C Session in ACTIVE state");
	    }

	    return null;
	}

	protected FsmAction getAction(FsmEvent<?> e) {
	    switch (e.getId()) {
	    case END_PROCESSING_EVENT_ID: {
		    // With sessionInstance 0, the value the constructor sets, the notice is sent and the
		    // session goes to FINAL. With a positive value such as 3, only the transition to FINAL
		    // runs.
		    if (fsmContext.sessionInstance <= 0) {
			FsmActionSequence actionSequence = new FsmActionSequence();
			actionSequence.add(new NotifyTerminatedAction(fsmContext));
			actionSequence.add(new FsmTransitionAction(FINAL_STATE_ID));

			return actionSequence;
		    } else {
			return new FsmTransitionAction(FINAL_STATE_ID);
		    }
	    }

	    case RTSP_ANNOUNCE_EVENT_ID:
	    case RTSP_PAUSE_EVENT_ID: {
		rtspRequestTime = System.currentTimeMillis();

		FullHttpRequest httpRequest = (FullHttpRequest) e.getArgument();
		fsmContext.rtspResponse = fsmActionUtility.getResponse(httpRequest, RtspResponseStatuses.METHOD_NOT_VALID);
		LogUtility.warn(logger, fsmContext.sessionId, ("RTSP Session in ACTIVE state received unexpected RTSP " + httpRequest.method()));

		if (fsmContext.sessionInstance <= 0) {
		    FsmActionSequence actionSequence = new FsmActionSequence();
		    actionSequence.add(new NotifyTerminatedAction(fsmContext));
		    actionSequence.add(new FsmTransitionAction(FINAL_STATE_ID));

		    return actionSequence;
		} else {
		    return new FsmTransitionAction(FINAL_STATE_ID);
		}
	    }

	    case RTSP_SETUP_EVENT_ID: {
		rtspRequestTime = System.currentTimeMillis();

		FullHttpRequest httpRequest = (FullHttpRequest) e.getArgument();
		fsmContext.rtspResponse = fsmActionUtility.getResponse(httpRequest, RtspResponseStatuses.AGGREGATE_OPERATION_NOT_ALLOWED);

		return null;
	    }

	    case RTSP_RECORD_EVENT_ID:
		rtspRequestTime = System.currentTimeMillis();

		// The record action picks RECORDING, FINAL or RECORDING no-CRD.
		return new OnRtspRecordAction(fsmContext, fsmActionUtility,
					      new FsmTransition(RECORDING_STATE_ID),
					      new FsmTransition(FINAL_STATE_ID),
					      new FsmTransition(RECORDING_NOCRD_STATE_ID));

	    case RTSP_TEARDOWN_EVENT_ID:
		rtspRequestTime = System.currentTimeMillis();

		// Both transitions lead to FINAL, so a teardown here always ends the session whatever the
		// action decides.
		return new OnRtspTeardownPreRecordAction(fsmContext, fsmActionUtility,
							 new FsmTransition(FINAL_STATE_ID),
							 new FsmTransition(FINAL_STATE_ID));

	    case RTSP_EXCEPTION_EVENT_ID:
		LogUtility.warn(logger, fsmContext.sessionId,
				"Unexpected problem for RTSP Session in ACTIVE state", (Throwable) e.getArgument());

		if (fsmContext.sessionInstance <= 0) {
		    FsmActionSequence actionSequence = new FsmActionSequence();
		    actionSequence.add(new NotifyTerminatedAction(fsmContext));
		    actionSequence.add(new FsmTransitionAction(FINAL_STATE_ID));

		    return actionSequence;
		} else {
		    return new FsmTransitionAction(FINAL_STATE_ID);
		}

	    case RTSP_SET_PARAMETER_EVENT_ID:
		rtspRequestTime = System.currentTimeMillis();

		return new OnRtspSetParameterPreRecordAction(fsmContext, fsmActionUtility,
							     null,
							     new FsmTransition(FINAL_STATE_ID));

	    case RTSP_GET_PARAMETER_EVENT_ID:
		rtspRequestTime = System.currentTimeMillis();

		return new OnRtspGetParameterAction(fsmContext, fsmActionUtility);

	    default:
		return null;
	    }
	}

	public ActiveState() {
	    super(ACTIVE_STATE_ID);
	}
    }


    /**
     * Active recording. RECORD is treated as a resume, PAUSE returns to ACTIVE, and media events
     * reuse two action objects held by the state.
     */
    private class RecordingState extends FsmState {
	/**
	 * One instance per state object is returned for every RTP event instead of a new one. Because
	 * getState builds a new state on each call, each entry into RECORDING gets fresh instances.
	 */
	private ReadRtpAction readRtpAction;
	private OnRtspInterleavedMediaAction onRtspInterleavedMediaAction;

	protected FsmBasicAction getEntryAction() {
	    if (logger.isDebugEnabled()) {
		LogUtility.debug(logger, fsmContext.sessionId, "ED-137/4C Session in RECORDING state");
	    }

	    return null;
	}

	protected FsmAction getAction(FsmEvent<?> e) {
	    switch (e.getId()) {
	    case END_PROCESSING_EVENT_ID:
		// Ending is delegated to EndProcessingAction. The ANNOUNCE case below uses the overload
		// that also passes SessionEndReason.TERMINATED.
		return new EndProcessingAction(fsmContext,
					       new FsmTransition(FINAL_STATE_ID));

	    case RTSP_ANNOUNCE_EVENT_ID: {
		rtspRequestTime = System.currentTimeMillis();

		FullHttpRequest httpRequest = (FullHttpRequest) e.getArgument();
		// The reply is set before the end action is built, so the client receives METHOD_NOT_VALID
		// while the session ends.
		fsmContext.rtspResponse = fsmActionUtility.getResponse(httpRequest, RtspResponseStatuses.METHOD_NOT_VALID);

		return new EndProcessingAction(fsmContext,
					       new FsmTransition(FINAL_STATE_ID),
					       SessionEndReason.TERMINATED);
	    }

	    case RTSP_SETUP_EVENT_ID: {
		rtspRequestTime = System.currentTimeMillis();

		FullHttpRequest httpRequest = (FullHttpRequest) e.getArgument();
		fsmContext.rtspResponse = fsmActionUtility.getResponse(httpRequest, RtspResponseStatuses.AGGREGATE_OPERATION_NOT_ALLOWED);

		return null;
	    }

	    case RTSP_RECORD_EVENT_ID:
		rtspRequestTime = System.currentTimeMillis();

		// No normal transition is given, so a repeated RECORD can at most end the session through
		// FINAL.
		return new OnRtspResumeAction(fsmContext, fsmActionUtility,
					      null,
					      new FsmTransition(FINAL_STATE_ID));

	    case RTSP_PAUSE_EVENT_ID:
		rtspRequestTime = System.currentTimeMillis();

		// Pausing leaves RECORDING for ACTIVE, where a later RECORD goes through the record action
		// again.
		return new OnRtspPauseAction(fsmContext, fsmActionUtility,
					     new FsmTransition(ACTIVE_STATE_ID),
					     new FsmTransition(FINAL_STATE_ID));

	    case RTSP_TEARDOWN_EVENT_ID:
		rtspRequestTime = System.currentTimeMillis();

		return new OnRtspTeardownAction(fsmContext, fsmActionUtility,
					        new FsmTransition(FINAL_STATE_ID),
					        new FsmTransition(FINAL_STATE_ID));

	    case RTSP_SET_PARAMETER_EVENT_ID:
		rtspRequestTime = System.currentTimeMillis();

		return new OnRtspSetParameterPostRecordAction(fsmContext, fsmActionUtility,
							      null,
							      new FsmTransition(FINAL_STATE_ID));

	    case RTSP_GET_PARAMETER_EVENT_ID:
		rtspRequestTime = System.currentTimeMillis();

		return new OnRtspGetParameterAction(fsmContext, fsmActionUtility);

	    case RTSP_EXCEPTION_EVENT_ID:
		// Exceptions are handled by an action here rather than inline as in the earlier states. No
		// timestamp is refreshed.
		return new OnRtspExceptionAction(fsmContext,
					         new FsmTransition(FINAL_STATE_ID));

	    case RTSP_INTERLEAVED_EVENT_ID:
		return onRtspInterleavedMediaAction;

	    case RTP_EVENT_ID:
		return readRtpAction;

	    default:
		return null;
	    }
	}

	public RecordingState() {
	    super(RECORDING_STATE_ID);
	    // These actions read the outer fsmContext, so a state must only be built after the outer
	    // constructor has assigned it, as happens once getState is called on a constructed
	    // machine.
	    readRtpAction = new ReadRtpAction(fsmContext);
	    onRtspInterleavedMediaAction = new OnRtspInterleavedMediaAction(fsmContext);
	}
    }


    /**
     * Recording entered through the no-CRD branch of the record action. Unlike RECORDING,
     * SET_PARAMETER here ends the session, and PAUSE is given no ACTIVE transition, so it stays in
     * this state unless it fails to FINAL.
     */
    private class RecordingNoCrdState extends FsmState {
	private ReadRtpAction readRtpAction;
	private OnRtspInterleavedMediaAction onRtspInterleavedMediaAction;

	protected FsmBasicAction getEntryAction() {
	    if (logger.isDebugEnabled()) {
		LogUtility.debug(logger, fsmContext.sessionId, "ED-137/4C Session in RECORDING no-CRD state");
	    }

	    return null;
	}

	protected FsmAction getAction(FsmEvent<?> e) {
	    switch (e.getId()) {
	    case END_PROCESSING_EVENT_ID:
		return new EndProcessingAction(fsmContext,
					       new FsmTransition(FINAL_STATE_ID));

	    case RTSP_ANNOUNCE_EVENT_ID:
	    // SET_PARAMETER is rejected here even though RECORDING accepts it.
	    case RTSP_SET_PARAMETER_EVENT_ID: {
		rtspRequestTime = System.currentTimeMillis();

		FullHttpRequest httpRequest = (FullHttpRequest) e.getArgument();
		fsmContext.rtspResponse = fsmActionUtility.getResponse(httpRequest, RtspResponseStatuses.METHOD_NOT_VALID);

		return new EndProcessingAction(fsmContext,
					       new FsmTransition(FINAL_STATE_ID),
					       SessionEndReason.TERMINATED);
	    }

	    case RTSP_SETUP_EVENT_ID: {
		rtspRequestTime = System.currentTimeMillis();

		FullHttpRequest httpRequest = (FullHttpRequest) e.getArgument();
		fsmContext.rtspResponse = fsmActionUtility.getResponse(httpRequest, RtspResponseStatuses.AGGREGATE_OPERATION_NOT_ALLOWED);
		return null;
	    }

	    case RTSP_RECORD_EVENT_ID:
		rtspRequestTime = System.currentTimeMillis();

		return new OnRtspResumeNoCrdAction(fsmContext, fsmActionUtility,
						   null,
						   new FsmTransition(FINAL_STATE_ID));

	    case RTSP_PAUSE_EVENT_ID:
		rtspRequestTime = System.currentTimeMillis();

		// The first transition is null, so a pause cannot move the session out of this state
		// except to FINAL.
		return new OnRtspPauseNoCrdAction(fsmContext, fsmActionUtility,
						  null,
						  new FsmTransition(FINAL_STATE_ID));

	    case RTSP_TEARDOWN_EVENT_ID:
		rtspRequestTime = System.currentTimeMillis();

		return new OnRtspTeardownNoCrdAction(fsmContext, fsmActionUtility,
					             new FsmTransition(FINAL_STATE_ID),
					             new FsmTransition(FINAL_STATE_ID));

	    case RTSP_GET_PARAMETER_EVENT_ID:
		rtspRequestTime = System.currentTimeMillis();

		return new OnRtspGetParameterAction(fsmContext, fsmActionUtility);

	    case RTSP_EXCEPTION_EVENT_ID:
		return new OnRtspExceptionAction(fsmContext,
					         new FsmTransition(FINAL_STATE_ID));

	    case RTSP_INTERLEAVED_EVENT_ID:
		return onRtspInterleavedMediaAction;

	    case RTP_EVENT_ID:
		return readRtpAction;

	    default:
		return null;
	    }
	}

	public RecordingNoCrdState() {
	    super(RECORDING_NOCRD_STATE_ID);
	    readRtpAction = new ReadRtpAction(fsmContext);
	    onRtspInterleavedMediaAction = new OnRtspInterleavedMediaAction(fsmContext);
	}
    }


    /**
     * Terminal state. Its entry action releases the RTP ports, and it returns no action for any
     * event, so later events are ignored.
     */
    private class FinalState extends FsmState {
	protected FsmBasicAction getEntryAction() {
	    if (logger.isDebugEnabled()) {
		LogUtility.debug(logger, fsmContext.sessionId, "ED-137/4C Session in FINAL state");
	    }

	    return new ReleaseRtpPortsAction(fsmContext);
	}

	protected FsmAction getAction(FsmEvent<?> e) {
	    return null;
	}

	public FinalState() {
	    super(FINAL_STATE_ID);
	}
    }


    /**
     * Builds a new state object on every call. An unknown id yields null.
     */
    protected FsmState getState(int stateId) {
	switch (stateId) {
	case ANNOUNCING_STATE_ID:
	    return new AnnouncingState();

	case STARTING_STATE_ID:
	    return new StartingState();

	case CONNECTING_STATE_ID:
	    return new ConnectingState();

	case ACTIVE_STATE_ID:
	    return new ActiveState();

	case RECORDING_STATE_ID:
	    return new RecordingState();

	case RECORDING_NOCRD_STATE_ID:
	    return new RecordingNoCrdState();

	case FINAL_STATE_ID:
	    return new FinalState();

	default:
	    return null;
	}
    }


    /**
     * Fills every context field before building the action utility, which receives the finished
     * context.
     */
    public RtspED137Part4CRecordingSessionFsm(RtspRecordingSessionContext rsContext,
					      String sessionId) {
	this.fsmContext = new RtspED137Part4CRecordingSessionFsmContext(this);
	fsmContext.rsContext = rsContext;
	fsmContext.sessionId = sessionId;
	fsmContext.groupId = null;

	// Starting at 0 selects the notify-then-FINAL branch of ACTIVE's terminating paths.
	fsmContext.sessionInstance = 0;
	fsmContext.sessionMetaData = null;

	fsmContext.crdCache = new Hashtable<>();
	fsmContext.participantCache = new Hashtable<>();
	fsmContext.isPaused = false;

	fsmContext.rtpAvpStreamFactory = null;
	fsmContext.rtpAvpStream = null;
	fsmContext.rtpIpcStream = null;
	// -1 marks no interleaved channel. isUsingInterleaved also checks that rtpIpcStream is
	// non-null.
	fsmContext.rtpChannelId = -1;

	fsmContext.mediaMessageProviderList = new Vector<>();

	// The timer and executor come from the shared recording-session context, not from this
	// machine.
	fsmContext.fsmTimer = rsContext.fsmTimer;
	fsmContext.fsmActivityExecutor = rsContext.fsmActivityExecutor;

	this.fsmActionUtility = new RtspED137Part4CRecordingSessionFsmActionUtility(fsmContext);
	// The idle clock starts at construction, so a session that never sends a request turns idle 60
	// seconds later.
	this.rtspRequestTime = System.currentTimeMillis();
    }


    public String getSessionId() {
	synchronized (requestLock) {
	    return fsmContext.sessionId;
	}
    }

    public void setSessionId(String sessionId) {
	synchronized (requestLock) {
	    fsmContext.sessionId = sessionId;
	}
    }

    public void setSessionHelper(RtspServerSessionHelper sessionHelper) {
	synchronized (requestLock) {
	    // This writes into the recording-session context passed to the constructor, so any other
	    // holder of that object sees the change.
	    fsmContext.rsContext.rtspSessionHelper = sessionHelper;
	}
    }

    public FullHttpResponse getRtspResponse() {
	synchronized (requestLock) {
	    return fsmContext.rtspResponse;
	}
    }

    public boolean isUsingInterleaved(int channelId) {
	synchronized (requestLock) {
	    // Example: channelId 0 while rtpChannelId is still -1 gives false, and so does a matching
	    // channel with no IPC stream.
	    return (fsmContext.rtpIpcStream != null) && (fsmContext.rtpChannelId == channelId);
	}
    }

    public boolean isIdle() {
	synchronized (requestLock) {
	    long now = System.currentTimeMillis();

	    // Idle only after strictly more than 60000 ms. With the last request at time T, T+60000
	    // gives false and T+60001 gives true.
	    return (now - rtspRequestTime) > 60000;
	}
    }

    public boolean isProcessingComplete() {
	synchronized (requestLock) {
	    // Processing is complete only once the machine has entered FINAL, whichever path led
	    // there.
	    return currentState.getId() == FINAL_STATE_ID;
	}
    }
}
