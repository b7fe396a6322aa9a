/*
 * Turns an audio stream's lifecycle into queued session-topic messages. Start opens a sequence for
 * the session and stream pair and queues an AUDIO_STREAM_START message carrying the subclass's
 * audio format. Resume and stop first hand any time gap to the subclass through onGap. Stop then
 * queues STREAM_END and closes the sequence. Every message goes onto the inherited ipcMessageList,
 * which the base class's getIpcMessages later drains.
 */
package com.dorlatro.appliance.ipc;

import com.dorlatro.ipc.topic.session.AudioStreamStartPayload;
import com.dorlatro.ipc.topic.session.MediaIpcMessage;
import com.dorlatro.ipc.topic.session.MediaIpcMessageType;
import com.dorlatro.media.AudioMediaFormat;
import com.dorlatro.util.LogUtility;

import java.io.IOException;

public abstract class AudioIpcStream extends MediaIpcStream{
	
	protected abstract AudioMediaFormat getAudioMediaFormat();	
	/**
	 * Receives a duration, the later time minus streamTime, so streamTime 1000 and endTime 1500
	 * give onGap(500); the shown callers ignore the return value.
	 */
	protected abstract long onGap(long gapTime);	

	@Override
	protected void onStart() throws IOException {
	    
	    // The sequence must be open before getNextSeqNo below, so the start message takes the
	    // first number drawn for this session and stream.
	    ipcContext.sessionTopicSeqNoGenerator.startSequence(sessionId, streamId);
	    
	    AudioStreamStartPayload	ipcMsgPayload = new AudioStreamStartPayload();
	    ipcMsgPayload.mediaFormat = getAudioMediaFormat();
		MediaIpcMessage ipcMsg = new MediaIpcMessage();
		ipcMsg.messageType = MediaIpcMessageType.AUDIO_STREAM_START;
		ipcMsg.sequenceNumber = 
		    ipcContext.sessionTopicSeqNoGenerator.getNextSeqNo(sessionId, streamId);
		ipcMsg.sessionId = sessionId;
		ipcMsg.streamNumber = streamId;
		ipcMsg.timeStamp = streamTime;
		try {
			ipcMsg.messagePayload = ipcMsgPayload.toByteArray();
		}
		catch (IOException e) {
			LogUtility.error(logger, sessionId, "Cannot create IPC message", e);
			// The session id is cleared and the exception leaves start(), so no start message is
			// queued.
			sessionId = null;
			throw e;
		}
		ipcMessageList.offer(ipcMsg);
	}

	@Override
	protected void onPause() {
		
	}

	@Override
	protected void onStop(long endTime) {

		// Gaps are filled only forward. The STREAM_END timestamp below reads streamTime after
		// onGap returns, so any advance a subclass makes there shows in it.
		if(endTime > streamTime) {
			onGap(endTime - streamTime);
		}
			    
		MediaIpcMessage ipcMsg = new MediaIpcMessage();
		ipcMsg.messageType = MediaIpcMessageType.STREAM_END;
		ipcMsg.sequenceNumber = 
		    ipcContext.sessionTopicSeqNoGenerator.getNextSeqNo(sessionId, streamId);
		ipcMsg.sessionId = sessionId;
		ipcMsg.streamNumber = streamId;
		ipcMsg.timeStamp = streamTime;
		ipcMessageList.offer(ipcMsg);
		// Closing after the last getNextSeqNo keeps STREAM_END as the final numbered message of
		// the sequence.
		ipcContext.sessionTopicSeqNoGenerator.endSequence(sessionId, streamId);
	}

	@Override
	protected void onResume(long resumeTime) {
		if(resumeTime > streamTime) {
			onGap(resumeTime - streamTime);
		}
	}

	@Override
	protected void onDrop(long dropTime) {
		
	}

	public AudioIpcStream(MediaIpcStreamContext ipcContext)
	{
	    super(ipcContext);
	}
}
