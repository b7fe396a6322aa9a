/*
 * Handles an RTSP PAUSE that has no call record data. On the first PAUSE it pauses the active RTP
 * stream, drains queued media messages to the session topic and marks the context paused. Every
 * call stores an OK response and passes, and any throwable yields a 500 response plus a forced
 * session end.
 */
package com.dorlatro.appliance.rtspms.sm.ed137.part4c.fsm;

import com.dorlatro.appliance.rtspms.sm.RtspRecordingSessionContext;
import com.dorlatro.fsm.FsmPassFailAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.ipc.topic.session.MediaIpcMessage;
import com.dorlatro.metadata.SessionEndReason;
import com.dorlatro.util.LogUtility;

import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.rtsp.RtspResponseStatuses;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class OnRtspPauseNoCrdAction extends FsmPassFailAction<FullHttpRequest>
{
	private static Logger logger=LoggerFactory.getLogger(OnRtspPauseNoCrdAction.class);
	private RtspED137Part4CRecordingSessionFsmContext fsmContext;
	private RtspED137Part4CRecordingSessionFsmActionUtility fsmActionUtility;
	private RtspRecordingSessionContext rsContext;
	
	public OnRtspPauseNoCrdAction(RtspED137Part4CRecordingSessionFsmContext fsmContext,
			RtspED137Part4CRecordingSessionFsmActionUtility fsmActionUtility,
			FsmTransition passTransition,
			FsmTransition failTransition)
	{
		super(passTransition, failTransition);
		this.fsmContext=fsmContext;
		this.fsmActionUtility=fsmActionUtility;
		this.rsContext=this.fsmContext.rsContext;
	}
	
	@Override
	protected FsmTransition fail(FullHttpRequest httpRequest)
	{
		// Failed so force end the session
		EndProcessingAction endAction=new EndProcessingAction(fsmContext,null,SessionEndReason.INTERNAL_ERROR);
		// Ends the session with INTERNAL_ERROR before returning the base fail transition.
		endAction.execute(true);
		return(super.fail(httpRequest));
	}

	@Override
	public FsmTransition execute(FullHttpRequest httpRequest)
	{
		// The isPaused guard makes a repeated PAUSE a no-op, so pauseTime is not reset and the
		// stream is not paused twice.
		if (!fsmContext.isPaused)
		{
			// Put the Participant on hold by pausing
			fsmContext.pauseTime=System.currentTimeMillis();
			// The AVP stream takes precedence; the IPC stream is paused only when there is no AVP
			// stream.
			if (fsmContext.rtpAvpStream != null)
			{
				fsmContext.rtpAvpStream.pause();
			}
			else if (fsmContext.rtpIpcStream != null)
			{
				fsmContext.rtpIpcStream.pause();
			}
					
			// Forward all remaining MESSAGEs
			List<MediaIpcMessage> ipcMsgList=fsmContext.mediaMessageSequencer.getAll();
			for (MediaIpcMessage ipcMsg : ipcMsgList)
			{
					rsContext.sessionTopicSender.route(ipcMsg,fsmContext.sessionId);
			}
			
			fsmContext.isPaused=true;
		}

		// OK is returned even when the session was already paused.
		fsmContext.rtspResponse=fsmActionUtility.getResponse(httpRequest,RtspResponseStatuses.OK);
		return(pass(httpRequest));
	}

	@Override
	public FsmTransition onThrowable(Throwable t, FullHttpRequest httpRequest)
	{
		// Sets a 500 response, then fail ends the session.
		LogUtility.error(logger,fsmContext.sessionId,"Unexpected",t);
		fsmContext.rtspResponse=fsmActionUtility.getResponse(httpRequest,
				RtspResponseStatuses.INTERNAL_SERVER_ERROR);
		return(fail(httpRequest));
	}
}
