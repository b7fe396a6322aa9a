/*
 * Handles an audio segment message. It first applies the same clock update, stream lookup and
 * sequence check as the gap action. It then decodes the samples, adapts every recorder stream's
 * framing when the frame size changes, queues the frame on its stream and hands frames to the
 * event listeners. With one recorder stream every queued frame is sent at once. With two, frames
 * are sent in pairs, one from each stream, and only while one of them holds at least five frames.
 */
package com.talnetix.dom.telephony.genv.ri;

import com.dorlatro.fsm.FsmPassFailAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.ipc.topic.session.AudioSegmentPayload;
import com.dorlatro.ipc.topic.session.MediaIpcMessage;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OnAudioSegmentAction extends FsmPassFailAction<MediaIpcMessage> {
	private static Logger fsmLogger = LoggerFactory
			.getLogger("com.talnetix.dom.telephony.genv.ri");
	private GenVSessionFsmContext fsmContext;
	private GenVSessionContext sContext;

	public OnAudioSegmentAction(GenVSessionFsmContext fsmContext,
			FsmTransition passTransition, FsmTransition failTransition) {
		super(passTransition, failTransition);
		this.fsmContext = fsmContext;
		this.sContext = this.fsmContext.sContext;
	}

	@Override
	public FsmTransition execute(MediaIpcMessage ipcMsg) {
		if (ipcMsg.timeStamp > fsmContext.sessionTime) {
			fsmContext.sessionTimeGap = ipcMsg.timeStamp - fsmContext.sessionTime;
			fsmContext.sessionTime = ipcMsg.timeStamp;
		}

		Integer ipcStreamNo = new Integer(ipcMsg.streamNumber);
		GenVAudioStream audioStream = fsmContext.sessionAudioStreamMap
				.get(ipcStreamNo);
		if (audioStream == null) {
			return pass(ipcMsg);
		}

		long seqNoGap = 0;
		if (!sContext.sessionTopicSeqNoValidator.isNextSeqNo(
				sContext.sessionId, ipcMsg.streamNumber, ipcMsg.sequenceNumber)) {
			// Only compute the gap when the message is out of sequence
			seqNoGap = sContext.sessionTopicSeqNoValidator.getSeqNoGap(
					sContext.sessionId, ipcMsg.streamNumber,
					ipcMsg.sequenceNumber);
			// A gap below 1 marks a stale or duplicate number, which is dropped before the
			// validator or the stream is changed.
			if (seqNoGap < 1) {
				fsmLogger.warn(sContext.sessionId + ": Stale/duplicate"
						+ " IPC message:\n" + ipcMsg.toString());
				return pass(ipcMsg);
			} else {
				fsmLogger.warn(sContext.sessionId + ": Early" + " IPC message:\n"
						+ ipcMsg.toString());
			}
		}

		// Only in-order or early messages reach this point, and they move the validator's last
		// number forward.
		sContext.sessionTopicSeqNoValidator.setLastSeqNo(sContext.sessionId,
				ipcMsg.streamNumber, ipcMsg.sequenceNumber);

		if (seqNoGap > 1) {
			fsmLogger.warn(sContext.sessionId + ": Media gap of "
					+ (seqNoGap - 1) + " frames in session stream "
					+ ipcMsg.streamNumber);
			audioStream.addSilenceFrames(seqNoGap - 1);
		}

		// Unpack the payload and process it
		AudioSegmentPayload ipcMsgPayload = new AudioSegmentPayload();

		try {
			ipcMsgPayload.fromByteArray(ipcMsg.messagePayload);
		} catch (IOException e) {
			fsmLogger.error(sContext.sessionId + ": Cannot extract IPC payload",
					e);
			return fail(ipcMsg);
		}

		// The frame size is taken from the sample count of the current segment. For example, 160
		// samples at a sample rate of 8000 give a frame rate of 50, and every recorder stream, not
		// just this one, is re-announced with the new format.
		if (audioStream.getAmf().bytesPerFrame != ipcMsgPayload.samples.length) {
			for (int streamId = 0; streamId < fsmContext.recorderAudioStreamVector
					.size(); streamId++) {
				GenVAudioStream as = fsmContext.recorderAudioStreamVector
						.get(streamId);
				as.getAmf().frameRate = (as.getAmf().sampleRate / ipcMsgPayload.samples.length);
				as.getAmf().bytesPerFrame = ipcMsgPayload.samples.length;
				as.getMf().frameSize = ipcMsgPayload.samples.length;
				sContext.eventListenerRegistrar.notifyNewMediaFormat(
						sContext.channelId, streamId, as.getMf());
			}
		}

		audioStream.addFrame(ipcMsgPayload.samples);

		boolean okToNotify = true;
		while (okToNotify) {
			// More than one frame may be queued (e.g. after silence fill in),
			// so keep notifying while enough frames are available.
			if (fsmContext.recorderAudioStreamVector.size() < 2) {
				audioStream = fsmContext.recorderAudioStreamVector.get(0);
				okToNotify = audioStream.hasFrame();
			} else {
				long maxFrameCnt = 0;
				for (int streamId = 0; streamId < fsmContext.recorderAudioStreamVector
						.size(); streamId++) {
					audioStream = fsmContext.recorderAudioStreamVector
							.get(streamId);
					maxFrameCnt = (audioStream.getFrameCount() > maxFrameCnt) ? audioStream
							.getFrameCount() : maxFrameCnt;
				}
				// For example, frame counts of 6 and 2 send two pairs (at 6/2, then at 5/1) and
				// stop once the larger count falls to 4.
				okToNotify = (maxFrameCnt >= 5);
			}

			if (okToNotify) {
				for (int streamId = 0; streamId < fsmContext.recorderAudioStreamVector
						.size(); streamId++) {
					audioStream = fsmContext.recorderAudioStreamVector
							.get(streamId);
					// Each listener call carries the current session time and a count of 1, so a
					// burst of frames sent in one execute shares one timestamp.
					sContext.eventListenerRegistrar.notifyMedia(
							fsmContext.sessionTime, sContext.channelId,
							streamId, audioStream.getFrame(), 1);
				} // end of for-loop
			} // end of if - okToNotify
		} // end of while loop

		return pass(ipcMsg);
	}

	@Override
	public FsmTransition onThrowable(Throwable t, MediaIpcMessage ipcMsg) {
		fsmLogger.error(sContext.sessionId + ": Unexpected", t);
		return fail(ipcMsg);
	}
}
