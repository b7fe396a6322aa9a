/*
 * Handles an audio gap message for one session stream. It advances the shared session clock,
 * checks the message's sequence number against the session's validator, and then pads the matching
 * GenVAudioStream with silence. That silence comes from two sources: frames skipped in the
 * sequence numbering, and the duration carried in the decoded payload. Messages on stream numbers
 * with no registered stream pass without effect, as do stale or duplicate ones; an undecodable
 * payload fails.
 */
package com.talnetix.dom.telephony.genv.ri;

import com.dorlatro.fsm.FsmPassFailAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.ipc.topic.session.AudioGapPayload;
import com.dorlatro.ipc.topic.session.MediaIpcMessage;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OnAudioGapAction extends FsmPassFailAction<MediaIpcMessage> {
	private static Logger fsmLogger = LoggerFactory
			.getLogger("com.talnetix.dom.telephony.genv.ri");
	private GenVSessionFsmContext fsmContext;
	private GenVSessionContext sContext;

	public OnAudioGapAction(GenVSessionFsmContext fsmContext,
			FsmTransition passTransition, FsmTransition failTransition) {
		super(passTransition, failTransition);
		this.fsmContext = fsmContext;
		this.sContext = this.fsmContext.sContext;
	}

	@Override
	public FsmTransition execute(MediaIpcMessage ipcMsg) {
		// The clock only moves forward. For example, sessionTime 1000 and timeStamp 1040 give a
		// gap of 40 and a new time of 1040, while an older timestamp leaves both unchanged.
		if (ipcMsg.timeStamp > fsmContext.sessionTime) {
			fsmContext.sessionTimeGap = ipcMsg.timeStamp - fsmContext.sessionTime;
			fsmContext.sessionTime = ipcMsg.timeStamp;
		}

		Integer ipcStreamNo = new Integer(ipcMsg.streamNumber);
		GenVAudioStream audioStream = fsmContext.sessionAudioStreamMap
				.get(ipcStreamNo);
		// Stream numbers are put into this map by OnAudioStreamStartAction only when it accepts a
		// stream, so gaps on ignored streams are dropped here.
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
			if (seqNoGap < 1) {
				fsmLogger.warn(sContext.sessionId + ": Stale/duplicate"
						+ " IPC message:\n" + ipcMsg.toString());
				return pass(ipcMsg);
			} else {
				fsmLogger.warn(sContext.sessionId + ": Early" + " IPC message:\n"
						+ ipcMsg.toString());
			}
		}

		// This is recorded before the payload is decoded, so a decoding failure still consumes the
		// sequence number.
		sContext.sessionTopicSeqNoValidator.setLastSeqNo(sContext.sessionId,
				ipcMsg.streamNumber, ipcMsg.sequenceNumber);

		// A gap of 1 is the next number and adds nothing; a gap of 3 adds 2 silence frames for the
		// missing messages.
		if (seqNoGap > 1) {
			fsmLogger.warn(sContext.sessionId + ": Media gap of "
					+ (seqNoGap - 1) + " frames in session stream "
					+ ipcMsg.streamNumber);
			audioStream.addSilenceFrames(seqNoGap - 1);
		}

		// Unpack the payload and process it
		AudioGapPayload ipcMsgPayload = new AudioGapPayload();

		try {
			ipcMsgPayload.fromByteArray(ipcMsg.messagePayload);
		} catch (IOException e) {
			fsmLogger.error(sContext.sessionId + ": Cannot extract IPC payload",
					e);
			return fail(ipcMsg);
		}

		if (fsmLogger.isDebugEnabled()) {
			fsmLogger.warn(sContext.sessionId + ": Media gap of "
					+ ipcMsgPayload.duration + "ms in session stream "
					+ ipcMsg.streamNumber);
		}
		audioStream.addSilenceDuration(ipcMsgPayload.duration);
		return pass(ipcMsg);
	}

	@Override
	public FsmTransition onThrowable(Throwable t, MediaIpcMessage ipcMsg) {
		fsmLogger.error(sContext.sessionId + ": Unexpected", t);
		return fail(ipcMsg);
	}
}
