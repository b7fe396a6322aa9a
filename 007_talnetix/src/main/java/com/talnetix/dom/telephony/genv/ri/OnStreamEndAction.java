package com.talnetix.dom.telephony.genv.ri;

import com.dorlatro.fsm.FsmPassFailAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.ipc.topic.session.MediaIpcMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs when a media or data stream ends. It drops the stream from the session's bookkeeping and
 * always moves on with the pass transition. Only an unexpected throwable leads to the fail
 * transition.
 */
public class OnStreamEndAction extends FsmPassFailAction<MediaIpcMessage> {

	
	/*
	 * Constructor.
	 */
	public OnStreamEndAction (GenVSessionFsmContext fsmContext,
			FsmTransition passTransition, FsmTransition failTransition) {
		// The session context is read through fsmContext, so the FSM context passed in must not be
		// null.
		super(passTransition, failTransition);

		//
		// Save context.
		//
		this.fsmContext = fsmContext;
		
		//
		// Save session context for convenience.
		//
		this.sContext = this.fsmContext.sContext;
	}

	
	/*
	 * Execute action.
	 */
	@Override
	public FsmTransition execute (MediaIpcMessage ipcMsg) {

		//
		// Store session time from IPC timestamp.
		//
		// If it is newer than what we have, use it and remember
		// the gap to the previously stored session time.
		//
		if (ipcMsg.timeStamp > this.fsmContext.sessionTime ) {
			// The gap is taken before the stored time is overwritten. For example, stored 1000 and
			// message 1250 give a gap of 250 and a session time of 1250. An older or equal
			// timestamp leaves both fields as they are.
			this.fsmContext.sessionTimeGap = ipcMsg.timeStamp - this.fsmContext.sessionTime;
			this.fsmContext.sessionTime = ipcMsg.timeStamp;
		}

		//
		// Lookup ipc message stream number in active audio stream map
		// and make sure we know about that one. Streams that are neither
		// active audio streams nor known data streams are ignored.
		//
		Integer ipcStreamNo = new Integer(ipcMsg.streamNumber);
		// The boxed number is used as the key for the map and the list. The list removal further
		// down depends on it being an Integer, so that it removes that element rather than the
		// element at that index.
		GenVAudioStream audioStream = 
			this.fsmContext.sessionAudioStreamMap.get(ipcStreamNo);

		//
		// Ignore streams we do not know about.
		//
		if (audioStream == null 
			&& this.fsmContext.dataStreamList.contains(ipcStreamNo) == false) {
			// Unknown streams return before the validator is touched, so their sequence numbers
			// are never recorded.
			return pass(ipcMsg);
		}

		
		//
		// At this point the stream number is for a stream we
		// know about and actually care about. We now need
		// to validate the sequence number and make a decision
		// on whether or not the event is still good to process.
		//
		// Early events are processed, stale or duplicate events
		// (sequence number not ahead of the last processed one)
		// are ignored.
		//
		long seqNoGap = 0;
		// A gap of 1 means no events were lost. Anything below 1 is stale or a duplicate, and
		// anything above 1 is early. For example, a gap of 4 is reported as 3 lost events.
		if (this.sContext.sessionTopicSeqNoValidator.isNextSeqNo(
			this.sContext.sessionId,
			ipcMsg.streamNumber,
			ipcMsg.sequenceNumber) == false) {
			seqNoGap = this.sContext.sessionTopicSeqNoValidator.getSeqNoGap(
				this.sContext.sessionId,
				ipcMsg.streamNumber,
				ipcMsg.sequenceNumber);
			// Stale messages leave before setLastSeqNo, so the stored sequence number never moves
			// backwards.
			if (seqNoGap < 1) {
				fsmLogger.warn(this.sContext.sessionId 
					+ ": Stale/duplicate IPC message:\n" + ipcMsg.toString());

				// Process what's left.
				return pass(ipcMsg);
			}
			fsmLogger.warn(this.sContext.sessionId + 
				": Early IPC message:\n" + ipcMsg.toString());
		}
		
		//
		// So far so good, we now know that we have a good sequence number.
		//
		this.sContext.sessionTopicSeqNoValidator.setLastSeqNo(
			this.sContext.sessionId,
			ipcMsg.streamNumber,
			ipcMsg.sequenceNumber);

		//
		// Handle session data stream records.
		//
		if (this.fsmContext.dataStreamList.contains(ipcStreamNo)) {

			//
			// Handle data stream ending.
			//
			if (seqNoGap > 1) {
				// Data streams only report the loss. Unlike audio streams, nothing is filled in
				// for the missing events. A number found in both collections is handled here only,
				// and its audio entry stays in the map.
				fsmLogger.warn(this.sContext.sessionId + 
					": Lost " + (seqNoGap - 1) + 
					" events for session stream " + ipcMsg.streamNumber);
			}
			if (fsmLogger.isDebugEnabled()) {
				fsmLogger.debug(this.sContext.sessionId + 
					": End of session data stream: " + ipcMsg.streamNumber);
			}

			//
			// Remove stream from data stream list.
			//
			this.fsmContext.dataStreamList.remove(ipcStreamNo);
		}
		else {	
			
			//
			// If a media gap is recorded, then we need to add
			// that many silence frames to the stream to make up for the gap.
			//
			if (seqNoGap > 1) {

				//
				// Report the gap as a warning. 
				//
				fsmLogger.warn(this.sContext.sessionId + ": Media gap of " 
					+ (seqNoGap - 1) 
					+ " frames in session stream " + ipcMsg.streamNumber);

				//
				// Add silence frames to the stream.
				//
				audioStream.addSilenceFrames(seqNoGap - 1);
			}
	
			//
			// Set the audio stream to non active.
			//
			if (fsmLogger.isDebugEnabled()) {
				fsmLogger.debug(this.sContext.sessionId + 
					": End of session audio stream: " + ipcMsg.streamNumber);
			}
			// audioStream cannot be null here. A number missing from the data list reaches this
			// branch only when the audio map lookup found it. Any silence is added before the
			// stream is marked inactive.
			audioStream.setActive(false, ipcMsg.timeStamp);

			//
			// Remove audio stream from the session audio map.
			//
			this.fsmContext.sessionAudioStreamMap.remove(ipcStreamNo);
		}

		//
		// Process what's left.
		//
		return pass(ipcMsg);
	}

	
	/*
	 * On unexpected problem.
	 */
	@Override
	public FsmTransition onThrowable (Throwable t, MediaIpcMessage ipcMsg) {

		//
		// We don't know what to do with this problem. There is nothing we can
		// do at this level to meaningfully handle it.
		//
		fsmLogger.error(this.sContext.sessionId + ": Unexpected", t);
		// The message is not retried; the fail transition decides what follows.
		return fail(ipcMsg);
	}
	

	/*
	 * FSM context.
	 */
	private GenVSessionFsmContext fsmContext = null;
	
	/*
	 * Session context.
	 */
	private GenVSessionContext sContext = null;
		
	/*
	 * FSM logger.
	 */
	private static Logger fsmLogger = LoggerFactory.getLogger("com.talnetix.dom.telephony.genv.ri");
	
}
