/*
 * Base for data streams whose time comes from a DataStreamTimeProvider instead of from media
 * samples. The two setStreamTime variants only ever move streamTime forward, taking the largest of
 * the current time, the provider's time and an optional external time. Start queues
 * DATA_STREAM_START with the subclass's format, and stop queues STREAM_END and closes the
 * sequence. Pause, resume and drop do nothing, so no gap filling happens here.
 */
package com.dorlatro.appliance.ipc;

import com.dorlatro.ipc.topic.session.DataStreamStartPayload;
import com.dorlatro.ipc.topic.session.MediaIpcMessage;
import com.dorlatro.ipc.topic.session.MediaIpcMessageType;
import com.dorlatro.media.DataMediaFormat;
import com.dorlatro.util.LogUtility;

import java.io.IOException;

public abstract class DataIpcStream extends MediaIpcStream{
	
	/**
	 * Read on every setStreamTime call, so it must be set before subclasses record events.
	 */
	protected DataStreamTimeProvider streamTimeProvider;
	
	protected abstract DataMediaFormat getDataMediaFormat();	

	/**
	 * Keeps the later of the two times: with streamTime 200 and provider time 150, streamTime
	 * stays 200.
	 */
	protected void setStreamTime() {
	    long providerTime = streamTimeProvider.getStreamTime();
	    streamTime = providerTime > streamTime? providerTime : streamTime;
	}
	
    /**
     * Applies the provider time first, then the external time. With streamTime 200, provider 250
     * and external 240, the result is 250.
     */
    protected void setStreamTime(long externalTime) {
        setStreamTime();
        streamTime = externalTime > streamTime? externalTime : streamTime;
    }
    

	@Override
	protected void onStart() throws IOException {

	    ipcContext.sessionTopicSeqNoGenerator.startSequence(sessionId, streamId);
	    
	    DataStreamStartPayload	mediaIpcMsgPayload = new DataStreamStartPayload();
		mediaIpcMsgPayload.mediaFormat = getDataMediaFormat(); 
		MediaIpcMessage ipcMsg = new MediaIpcMessage();
		ipcMsg.messageType = MediaIpcMessageType.DATA_STREAM_START;
		ipcMsg.sequenceNumber = 
		    ipcContext.sessionTopicSeqNoGenerator.getNextSeqNo(sessionId, streamId);
		ipcMsg.sessionId = sessionId;
		ipcMsg.streamNumber = streamId;
		ipcMsg.timeStamp = streamTime;
		try {
			ipcMsg.messagePayload = mediaIpcMsgPayload.toByteArray();
		}
		catch (IOException e) {
			LogUtility.error(logger, sessionId, "Cannot create IPC message", e);
			// The session id is cleared and the exception propagates, so no start message is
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

		MediaIpcMessage ipcMsg = new MediaIpcMessage();
		ipcMsg.messageType = MediaIpcMessageType.STREAM_END;
		ipcMsg.sequenceNumber = 
            ipcContext.sessionTopicSeqNoGenerator.getNextSeqNo(sessionId, streamId);
		ipcMsg.sessionId = sessionId;
		ipcMsg.streamNumber = streamId;
		// The end message takes the later of endTime and streamTime, but streamTime itself is left
		// unchanged.
		ipcMsg.timeStamp = endTime > streamTime? endTime : streamTime;
		ipcMessageList.offer(ipcMsg);
		ipcContext.sessionTopicSeqNoGenerator.endSequence(sessionId, streamId);
	}

	@Override
	protected void onResume(long resumeTime) {
		
	}

	@Override
	protected void onDrop(long dropTime) {

	}

    public DataIpcStream(MediaIpcStreamContext ipcContext, DataStreamTimeProvider streamTimeProvider) {
        super(ipcContext);
        this.streamTimeProvider = streamTimeProvider;
    }
    
    
}
