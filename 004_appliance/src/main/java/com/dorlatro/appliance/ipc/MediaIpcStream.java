/*
 * Base for per-stream message producers. The started and paused flags guard start, pause, resume
 * and stop, so each lifecycle hook runs only from the valid state. Subclass hooks append messages
 * to ipcMessageList. Consumers pull those messages out by time window through getIpcMessages,
 * which removes what it returns and discards anything older than the window. streamTime holds the
 * stream's current position and is what getLastTimeStamp reports.
 */
package com.dorlatro.appliance.ipc;

import com.dorlatro.ipc.topic.session.MediaIpcMessage;
import com.dorlatro.ipc.topic.session.MediaIpcMessageProvider;
import com.dorlatro.util.LogUtility;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class MediaIpcStream implements MediaIpcMessageProvider{

	protected static Logger logger = LoggerFactory.getLogger(MediaIpcStream.class);
	    
	protected MediaIpcStreamContext ipcContext;
	protected String sessionId;
	protected int streamId;
	protected long streamTime;

	private boolean started;
	private boolean paused;

	protected abstract void onStart() throws IOException;
	protected abstract void onStop(long endTime);
	protected abstract void onPause();
	protected abstract void onResume(long resumeTime);
	protected abstract void onDrop(long dropTime);


	/**
	 * The retrieval loops assume messages are in non-decreasing timestamp order from the head,
	 * because the windowed loop stops at the first message at or past the upper bound.
	 */
	protected LinkedList<MediaIpcMessage> ipcMessageList;
	
    public MediaIpcStream(MediaIpcStreamContext ipcContext) {
		this.ipcContext = ipcContext;
		ipcMessageList = new LinkedList<MediaIpcMessage>();
		sessionId = null;
		streamId = 0;
		streamTime = 0;
		started = false;
		paused = false;
	}

	public String getSessionId() {
		return sessionId;
	}

	public int getStreamId() {
		return streamId;
	}

	public long getStreamTime() {
		return streamTime;
	}

	public void start(String sessionId, int streamId, long streamStartTime) throws IOException
	{
		if(isStarted())
		{
			return;
		}
		
		// Discards anything left from an earlier run before the new start message is queued.
		ipcMessageList.clear();

		this.sessionId = sessionId;
		this.streamId = streamId;
		streamTime = streamStartTime;
		// The fields and flags are set before onStart runs, so the hook sees the new session,
		// stream and time; if onStart throws, started stays true.
		started = true;
		paused = false;
		onStart();
	}

	public void pause() {
		
		if(!isStarted() || isPaused()) {
			return;
		}
		
		onPause();
		paused = true;
	}

	public void resume(long resumeTime) {
		if(!isPaused()) {
			return;
		}
		
		onResume(resumeTime);
		paused = false;
	}
	
	public void stop(long endTime) {
	    
		if(!isStarted()) {
			return;
		}
		
		onStop(endTime);	
		started = false;
	}
	
	public boolean isStarted() {
		return started;
	}
	
	public boolean isPaused() {
		return paused;
	}

	/**
	 * Returns the oldest queued timestamp, or streamTime when nothing is queued.
	 */
	public long getFirstTimeStamp() {
		if(ipcMessageList.isEmpty()) {
			return streamTime;
		}

		MediaIpcMessage ipcMsg = ipcMessageList.peek();
		return ipcMsg.timeStamp;
	}

	public long getLastTimeStamp() {
		return streamTime;
	}

	public List<MediaIpcMessage> getIpcMessages(long fromTimeStamp,
											long toTimeStamp) {

		List<MediaIpcMessage> ipcMsgList = new LinkedList<MediaIpcMessage>();

		if(ipcMessageList.isEmpty()) {
			return ipcMsgList;
		}
		
		long firstTimeStamp = getFirstTimeStamp();		
		if(firstTimeStamp < fromTimeStamp) {
			// The subclass is told the cut-off before the stale messages are removed below.
			onDrop(fromTimeStamp);
		}
		
		for(Iterator<MediaIpcMessage> ipcMsgIter = ipcMessageList.iterator();
			ipcMsgIter.hasNext();) {
			MediaIpcMessage ipcMsg = ipcMsgIter.next();
			// Example with messages at 10, 20 and 30 and the window [15, 30): 10 is logged and
			// discarded, 20 is returned and removed, and 30 ends the loop and stays queued.
			if(ipcMsg.timeStamp < fromTimeStamp)
			{
				LogUtility.warn(logger, sessionId, 
						"Discarding IPC meassage: " + 
						ipcMsg.timeStamp + "<" + fromTimeStamp + "\n" + 
						ipcMsg.toString());
				ipcMsgIter.remove();
			}
			else if(ipcMsg.timeStamp < toTimeStamp) {
				ipcMsgList.add(ipcMsg);
				ipcMsgIter.remove();
			}
			else {
				break;
			}
		}

		return ipcMsgList;
	}

	/**
	 * With no upper bound, this drains the whole queue, discarding only messages older than
	 * fromTimeStamp.
	 */
	public List<MediaIpcMessage> getIpcMessages(long fromTimeStamp) {

		List<MediaIpcMessage> ipcMsgList = new LinkedList<MediaIpcMessage>();

		if(ipcMessageList.isEmpty()) {
			return ipcMsgList;
		}
		
		long firstTimeStamp = getFirstTimeStamp();		
		if(firstTimeStamp < fromTimeStamp) {
			onDrop(fromTimeStamp);
		}
		
		for(Iterator<MediaIpcMessage> ipcMsgIter = ipcMessageList.iterator();
			ipcMsgIter.hasNext();) {
			MediaIpcMessage ipcMsg = ipcMsgIter.next();
			if(ipcMsg.timeStamp < fromTimeStamp)
			{
				LogUtility.warn(logger, sessionId, 
						"Discarding IPC meassage: " + 
						ipcMsg.timeStamp + "<" + fromTimeStamp + "\n" + 
						ipcMsg.toString());
				ipcMsgIter.remove();
			}
			else {
				ipcMsgList.add(ipcMsg);
				ipcMsgIter.remove();
			}
		}

		return ipcMsgList;
	}

	public boolean hasIpcMessages() {
		return !ipcMessageList.isEmpty();
	}
}
