/*
 * Handles the start of a session audio stream. It decodes the announced format, adds default
 * framing where needed and maps the codec to a MediaFormat, then binds the session stream number
 * to one of the recorder streams. recorderAudioStreamVector holds those recorder streams at index
 * 0 and 1, while sessionAudioStreamMap maps each accepted session stream number to one of them;
 * the segment and gap actions read both. A new recorder stream is created only while fewer than
 * two exist; otherwise an inactive one with an identical format is reactivated. Unsupported or
 * incompatible streams are logged and passed without registering anything.
 */
package com.talnetix.dom.telephony.genv.ri;

import com.talnetix.base.audio.MediaFormat;
import com.dorlatro.fsm.FsmPassFailAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.ipc.topic.session.AudioStreamStartPayload;
import com.dorlatro.ipc.topic.session.MediaIpcMessage;
import com.dorlatro.media.AudioMediaFormat;
import com.dorlatro.media.AudioMediaFormatUtility;

import java.io.IOException;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OnAudioStreamStartAction extends FsmPassFailAction<MediaIpcMessage> {
	private static Logger fsmLogger = LoggerFactory
			.getLogger("com.talnetix.dom.telephony.genv.ri");
	private GenVSessionFsmContext fsmContext;
	private GenVSessionContext sContext;

	/**
	 * Returns the same object it was given, so the default framing is written into the decoded
	 * payload's own format.
	 */
	private AudioMediaFormat getFramedFormat(AudioMediaFormat amf) {
		/*
		 * Already framed formats are used as they are. Unframed G711a and
		 * G711u get a default framing of 160 bytes at 50 frames per second;
		 * any other unframed format is not supported.
		 */

		if (AudioMediaFormatUtility.isFramed(amf)) {
			return amf;
		}

		switch (amf.codecType) {
		case G711U:
		case G711A:
			amf.bytesPerFrame = 160;
			amf.frameRate = 50.0f;
			return amf;
		default:
			return null;
		}
	}

	/**
	 * Compares every listed format field except the framing fields bytesPerFrame and frameRate, so
	 * a stream whose frame size was changed by OnAudioSegmentAction can still match. Floats are
	 * compared by bit pattern, so NaN matches NaN while 0.0 and -0.0 differ.
	 */
	private boolean isSameFormat(AudioMediaFormat amf, AudioMediaFormat other) {
		if (amf.codecType != other.codecType) {
			return false;
		}

		if (Float.floatToIntBits(amf.sampleRate) != Float
				.floatToIntBits(other.sampleRate)) {
			return false;
		}

		if (amf.bitsPerSample != other.bitsPerSample) {
			return false;
		}

		if (Float.floatToIntBits(amf.bitRate) != Float
				.floatToIntBits(other.bitRate)) {
			return false;
		}

		if (amf.noOfChannels != other.noOfChannels) {
			return false;
		}

		if (amf.isBigEndian != other.isBigEndian) {
			return false;
		}

		if (!Arrays.equals(amf.customProperties, other.customProperties)) {
			return false;
		}

		return true;
	}

	/**
	 * Only G711A, G711U and AMBE_34 map to a codec name; any other codec returns null even if
	 * getFramedFormat accepted it as already framed.
	 */
	private MediaFormat getMediaFormat(AudioMediaFormat amf) {
		MediaFormat mf = new MediaFormat();

		switch (amf.codecType) {
		case G711A:
			mf.codec = "PCMA";
			break;
		case G711U:
			mf.codec = "PCMU";
			break;
		case AMBE_34:
			mf.codec = "AMBE_VRP";
			break;
		default:
			return null;
		}
		mf.noOfChannels = amf.noOfChannels;
		mf.frameSize = AudioMediaFormatUtility.getSamplesPerFrame(amf);
		mf.sampleRate = amf.sampleRate;
		mf.sampleSize = amf.bitsPerSample;

		return mf;
	}

	public OnAudioStreamStartAction(GenVSessionFsmContext fsmContext,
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

		AudioStreamStartPayload ipcMsgPayload = new AudioStreamStartPayload();
		try {
			ipcMsgPayload.fromByteArray(ipcMsg.messagePayload);
		} catch (IOException e) {
			fsmLogger.error(sContext.sessionId + ": Cannot extract IPC payload",
					e);
			return fail(ipcMsg);
		}

		// Both checks return pass rather than fail, so an unsupported stream never takes the
		// failure transition.
		AudioMediaFormat amf = getFramedFormat(ipcMsgPayload.mediaFormat);
		if (amf == null) {
			fsmLogger.warn(sContext.sessionId + ": Ignoring stream "
					+ ipcMsg.streamNumber + " with unsupported format: "
					+ ipcMsgPayload.mediaFormat);
			return pass(ipcMsg);
		}

		MediaFormat mediaFormat = getMediaFormat(amf);
		if (mediaFormat == null) {
			fsmLogger.warn(sContext.sessionId + ": Ignoring stream "
					+ ipcMsg.streamNumber + " with unsupported format: "
					+ ipcMsgPayload.mediaFormat);
			return pass(ipcMsg);
		}

		// Counts above 2 match no branch and the message simply passes. Streams are added only
		// when the count is 0 or 1, so this vector holds at most two.
		int streamCnt = fsmContext.recorderAudioStreamVector.size();
		if (streamCnt <= 0) {
			// In every branch the sequence number is recorded only for an accepted stream, so
			// later messages on that stream are checked from this start message's number.
			sContext.sessionTopicSeqNoValidator.setLastSeqNo(sContext.sessionId,
					ipcMsg.streamNumber, ipcMsg.sequenceNumber);
			GenVAudioStream audioStream = new GenVAudioStream(amf, mediaFormat);
			fsmContext.sessionAudioStreamMap.put(new Integer(
					ipcMsg.streamNumber), audioStream);
			fsmContext.recorderAudioStreamVector.add(audioStream);
			if (fsmLogger.isDebugEnabled()) {
				fsmLogger.debug(sContext.sessionId + ": Start of session audio stream: " + ipcMsg.streamNumber);
				fsmLogger.debug(sContext.sessionId + ": GenV audio stream 0, media format: " + mediaFormat.toString());
			}
			sContext.eventListenerRegistrar.notifyNewStream(
					fsmContext.sessionTime, sContext.channelId, 0, mediaFormat);
		} else if (streamCnt == 1) {
			GenVAudioStream audioStreamZero = fsmContext.recorderAudioStreamVector
					.get(0);
			if (audioStreamZero.isActive()) {
				sContext.sessionTopicSeqNoValidator.setLastSeqNo(sContext.sessionId,
						ipcMsg.streamNumber, ipcMsg.sequenceNumber);
				GenVAudioStream audioStream = new GenVAudioStream(amf,
						mediaFormat);
				fsmContext.sessionAudioStreamMap.put(new Integer(
						ipcMsg.streamNumber), audioStream);
				fsmContext.recorderAudioStreamVector.add(audioStream);
				if (fsmLogger.isDebugEnabled()) {
					fsmLogger.debug(sContext.sessionId + ": Start of session audio stream: "
							+ ipcMsg.streamNumber);
					fsmLogger.debug(sContext.sessionId + ": GenV audio stream 1"
							+ ", media format: " + mediaFormat.toString());
				}
				// sessionTimeGap is set at the top of execute when this message advanced the
				// clock. For example, a start 40 ms after the previous message pads stream 0 with
				// 40 ms of silence before its frames are flushed.
				if (fsmContext.sessionTimeGap > 0) {
					audioStreamZero.fillSilenceDuration(fsmContext.sessionTimeGap);
					if (fsmLogger.isDebugEnabled()) {
						fsmLogger.warn(sContext.sessionId + ": Media gap of "
								+ fsmContext.sessionTimeGap
								+ "ms in GenV audio stream 0");
					}
				}
				if (fsmLogger.isDebugEnabled()) {
					fsmLogger.warn(sContext.sessionId + ": Flushing GenV audio stream 0"
							+ ", frames=" + audioStreamZero.getFrameCount());
				}
				// Stream 0's queued frames are sent here, alone, before stream 1 is announced.
				// Once the vector holds two streams, OnAudioSegmentAction sends only in pairs and
				// only when a stream holds five frames.
				while (audioStreamZero.hasFrame()) {
					sContext.eventListenerRegistrar.notifyMedia(
							fsmContext.sessionTime, sContext.channelId, 0,
							audioStreamZero.getFrame(), 1);
				}
				sContext.eventListenerRegistrar.notifyNewStream(
						fsmContext.sessionTime, sContext.channelId, 1,
						mediaFormat);
			} else if (isSameFormat(amf, audioStreamZero.getAmf())) {
				sContext.sessionTopicSeqNoValidator.setLastSeqNo(sContext.sessionId,
						ipcMsg.streamNumber, ipcMsg.sequenceNumber);
				fsmContext.sessionAudioStreamMap.put(new Integer(
						ipcMsg.streamNumber), audioStreamZero);
				audioStreamZero.setActive(true, ipcMsg.timeStamp);
				if (fsmLogger.isDebugEnabled()) {
					fsmLogger.debug(sContext.sessionId + ": Start of session audio stream: "
							+ ipcMsg.streamNumber);
					fsmLogger
							.debug(sContext.sessionId + ": GenV audio stream 0 re-assigned"
									+ ", media format: " + mediaFormat.toString());
				}
			} else {
				fsmLogger.warn(sContext.sessionId + ": Ignoring session stream "
						+ ipcMsg.streamNumber
						+ ", incompatible media format: "
						+ mediaFormat.toString());
			}
		} else if (streamCnt == 2) {
			GenVAudioStream audioStreamZero = fsmContext.recorderAudioStreamVector
					.get(0);
			GenVAudioStream audioStreamOne = fsmContext.recorderAudioStreamVector
					.get(1);

			// With two streams, slot 1 is reused only while slot 0 is active. When slot 0 is
			// inactive it is the only candidate, even if slot 1 is also inactive with a matching
			// format.
			if (audioStreamZero.isActive()) {
				if (!audioStreamOne.isActive()) {
					if (isSameFormat(amf, audioStreamOne.getAmf())) {
						sContext.sessionTopicSeqNoValidator.setLastSeqNo(sContext.sessionId,
								ipcMsg.streamNumber, ipcMsg.sequenceNumber);
						fsmContext.sessionAudioStreamMap.put(new Integer(
								ipcMsg.streamNumber), audioStreamOne);
						audioStreamOne.setActive(true, ipcMsg.timeStamp);
						if (fsmLogger.isDebugEnabled()) {
							fsmLogger.debug(sContext.sessionId
									+ ": Start of session audio stream: "
									+ ipcMsg.streamNumber);
							fsmLogger
									.debug(sContext.sessionId + ": GenV audio stream 1"
											+ " re-assigned, media format: "
											+ mediaFormat.toString());
						}
					} else {
						fsmLogger.warn(sContext.sessionId + ": Ignoring session"
								+ " stream " + ipcMsg.streamNumber
								+ ", incompatible media format: "
								+ mediaFormat.toString());
					}
				} else {
					fsmLogger.warn(sContext.sessionId + ": Ignoring session stream "
							+ ipcMsg.streamNumber
							+ ", too many active streams");
				}
			} else if (isSameFormat(amf, audioStreamZero.getAmf())) {
				sContext.sessionTopicSeqNoValidator.setLastSeqNo(sContext.sessionId,
						ipcMsg.streamNumber, ipcMsg.sequenceNumber);
				fsmContext.sessionAudioStreamMap.put(new Integer(
						ipcMsg.streamNumber), audioStreamZero);
				audioStreamZero.setActive(true, ipcMsg.timeStamp);
				if (fsmLogger.isDebugEnabled()) {
					fsmLogger.debug(sContext.sessionId + ": Start of session audio stream: "
							+ ipcMsg.streamNumber);
					fsmLogger
							.debug(sContext.sessionId + ": GenV audio stream 0 re-assigned"
									+ ", media format: " + mediaFormat.toString());
				}
			} else {
				fsmLogger.warn(sContext.sessionId + ": Ignoring session stream "
						+ ipcMsg.streamNumber
						+ ", incompatible media format: "
						+ mediaFormat.toString());
			}
		}

		return pass(ipcMsg);
	}

	@Override
	public FsmTransition onThrowable(Throwable t, MediaIpcMessage ipcMsg) {
		fsmLogger.error(sContext.sessionId + ": Unexpected", t);
		return fail(ipcMsg);
	}
}
