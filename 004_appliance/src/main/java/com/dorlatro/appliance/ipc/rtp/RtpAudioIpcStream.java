/*
 * Turns RTP packets passed to handleRtpPacket into AUDIO_SEGMENT and AUDIO_GAP IPC messages on the
 * inherited ipcMessageList. Each message is stamped with the inherited streamTime and a number
 * from the context's per-stream sequence generator. After each start, the packet duration and RTP
 * timestamp step are learned from the first accepted audio packet, and the wait before that packet
 * is queued as a leading gap. Comfort-noise packets only move the RTP timestamp cursor, while a
 * marked packet adds silence measured from that cursor. setAudioMediaFormat must be called before
 * start, and onDrop opens a gap at the head of the queue.
 */
package com.dorlatro.appliance.ipc.rtp;

import com.dorlatro.appliance.ipc.AudioIpcStream;
import com.dorlatro.appliance.ipc.MediaIpcStreamContext;
import com.dorlatro.ipc.topic.session.AudioGapPayload;
import com.dorlatro.ipc.topic.session.AudioSegmentPayload;
import com.dorlatro.ipc.topic.session.MediaIpcMessage;
import com.dorlatro.ipc.topic.session.MediaIpcMessageType;
import com.dorlatro.media.AudioMediaFormat;
import com.dorlatro.media.AudioMediaFormatUtility;
import com.dorlatro.protocol.rtp.RtpMediaFormatUtility;
import com.dorlatro.protocol.rtp.RtpPacket;
import com.dorlatro.protocol.rtp.nio.RtpPacketListener;
import com.dorlatro.util.LogUtility;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Properties;

public class RtpAudioIpcStream extends AudioIpcStream implements RtpPacketListener {
	
	/**
	 * Required by onStart; its custom properties also supply the accepted payload types.
	 */
	protected AudioMediaFormat audioMediaFormat = null;
	/**
	 * Milliseconds of audio per packet; zero means timing is not yet learned, which
	 * handleRtpPacket checks before anything else.
	 */
	protected long rtpPacketDuration = 0;
	protected long rtpTimeStampIncrement;
	/**
	 * RTP timestamp of the last audio or comfort-noise packet; zero, as after start, turns off
	 * marker-gap handling.
	 */
	protected long rtpTimeStamp = 0;
	protected int ptAudio;
	protected int ptComfortNoise;
	
	/**
	 * Derives the packet duration from the payload length under the current format, and the
	 * timestamp step from the packet; a rejected packet leaves rtpPacketDuration at zero so the
	 * next packet tries again.
	 */
	private void initTimeProcessing(RtpPacket rtpPacket) {
		if(rtpPacket == null) {
			LogUtility.warn(logger, sessionId, "Null and void RTP packet!?!");
		} else if(rtpPacket.getPayloadType() != ptAudio) {
			LogUtility.warn(logger, sessionId,
				"Dropping RTP packet with PT=" + rtpPacket.getPayloadType() +
					", accepting only PT=" + ptAudio);
		} else if((rtpPacket.getPayload() == null) || (rtpPacket.getPayload().length <= 0)) {
			LogUtility.warn(logger, sessionId, "Dropping RTP packet with missing audio samples");
		} else {
			rtpPacketDuration =
				(long)AudioMediaFormatUtility.getBufferDuration(audioMediaFormat,
					rtpPacket.getPayload().length);
			rtpTimeStampIncrement = (long)RtpMediaFormatUtility.getTimeStampIncrement(rtpPacket); 
			if(logger.isDebugEnabled()) {
				LogUtility.debug(logger, sessionId, "RTP packet timing: duration=" +
					rtpPacketDuration + "ms, timestamp=" + rtpTimeStampIncrement);
			}
		}
	}
	
	@Override
	protected void onStart() throws IOException {
		if(audioMediaFormat == null) {
			throw new IllegalStateException("Specify audio format for stream");
		} else {
			// Clearing the learned timing makes the first packet after each start derive it again
			// and queue the leading gap again.
			rtpPacketDuration = 0;
			rtpTimeStampIncrement = 0;
			rtpTimeStamp = 0;
			super.onStart();
		}
	}
	
	/**
	 * Inserts a gap spanning from the head message's timestamp to dropTime ahead of every queued
	 * message. Framed formats round the gap to whole frames: if a 70 ms span is 3.5 frames of 20
	 * ms, it rounds to 4 and the gap becomes 80 ms. Each queued message keeps its place but moves
	 * later by timeShift and up one sequence number, so the new gap can take the head's old
	 * number.
	 */
	@Override
	protected void onDrop(long dropTime) {
		// With nothing queued there is no head timestamp to measure the drop from.
		if(ipcMessageList.isEmpty()) return;
		long firstTimeStamp = getFirstTimeStamp();
		long dropDuration = dropTime - firstTimeStamp;
		long actualDropDuration = dropDuration;
		if(AudioMediaFormatUtility.isFramed(audioMediaFormat)) {
			float frameDuration = AudioMediaFormatUtility.getFrameDuration(audioMediaFormat); 
			int gapFrames = (int)Math.round(AudioMediaFormatUtility.getFramesInDuration(
				getAudioMediaFormat(), dropDuration));
			if(logger.isDebugEnabled()) {
				LogUtility.debug(logger, sessionId, "Adding " + gapFrames + " frames to stream " + streamId);
			}
			actualDropDuration = (long)(gapFrames * frameDuration);
		}
		if(logger.isDebugEnabled()) {
			LogUtility.debug(logger, sessionId, "Delaying IPC messages on stream " +
				streamId + ", time gap " + actualDropDuration + "ms");
		}
		MediaIpcMessage ipcMsg = ipcMessageList.peek();
		long firstSeqNo = ipcMsg.sequenceNumber;
		// The shift also includes the head's own duration: a segment counts one learned packet
		// duration, and a gap uses the duration decoded from its payload.
		long timeShift = actualDropDuration;
		switch(ipcMsg.messageType) {
		case AUDIO_SEGMENT:
			timeShift += rtpPacketDuration;
			break;
		case AUDIO_GAP:
			AudioGapPayload ipcMsgPayload = new AudioGapPayload();
			try {
				ipcMsgPayload.fromByteArray(ipcMsg.messagePayload);
			} catch(IOException e) {}
			timeShift += ipcMsgPayload.duration;
			break;
		}
		Iterator<MediaIpcMessage> ipcMsgIter = ipcMessageList.iterator();
		while(ipcMsgIter.hasNext()) {
			ipcMsg = ipcMsgIter.next();
			ipcMsg.timeStamp += timeShift;
			ipcMsg.sequenceNumber++;
		}
		AudioGapPayload ipcMsgPayload = new AudioGapPayload();
		ipcMsgPayload.duration = actualDropDuration;
		ipcMsg = new MediaIpcMessage();
		ipcMsg.messageType = MediaIpcMessageType.AUDIO_GAP;
		ipcMsg.sequenceNumber = firstSeqNo;
		ipcMsg.sessionId = sessionId;
		ipcMsg.streamNumber = streamId;
		ipcMsg.timeStamp = firstTimeStamp + actualDropDuration;
		try {
			ipcMsg.messagePayload = ipcMsgPayload.toByteArray();
			ipcMessageList.addFirst(ipcMsg);
		} catch(IOException e) {
			LogUtility.error(logger, sessionId, "Cannot create IPC message", e);
			// Undoes the shift and renumbering, so a gap that cannot be serialized leaves the
			// queue as it was.
			ipcMsgIter = ipcMessageList.iterator();
			while(ipcMsgIter.hasNext()) {
				ipcMsg = ipcMsgIter.next();
				ipcMsg.timeStamp -= timeShift;
				ipcMsg.sequenceNumber--;
			}
			return;
		}
		// While started, one generator number is consumed to account for the extra queued message.
		streamTime += actualDropDuration;
		if(isStarted()) ipcContext.sessionTopicSeqNoGenerator.getNextSeqNo(sessionId, streamId);
	}
		
	/**
	 * Queues silence, rounded to whole frames for framed formats, and returns the duration
	 * actually added. streamTime is advanced first, so the gap is stamped with the stream time at
	 * its end. On a serialization failure streamTime is rolled back and 0 is returned.
	 */
	@Override
	protected long onGap(long gapDuration) {
		long actualGapDuration = gapDuration;
		if(AudioMediaFormatUtility.isFramed(audioMediaFormat)) {
			float frameDuration = AudioMediaFormatUtility.getFrameDuration(audioMediaFormat); 
			int gapFrames = (int)Math.round(AudioMediaFormatUtility.getFramesInDuration(
				getAudioMediaFormat(), gapDuration));
			if(logger.isDebugEnabled()) {
				LogUtility.debug(logger, sessionId, "Adding " + gapFrames + " frames to stream " + streamId);
			}
			actualGapDuration = (long)(gapFrames * frameDuration);
		}
		if(logger.isDebugEnabled()) {
			LogUtility.debug(logger, sessionId, "Adding " + actualGapDuration + "ms silence to stream");
		}
		streamTime += actualGapDuration;		
		AudioGapPayload ipcMsgPayload = new AudioGapPayload();
		ipcMsgPayload.duration = actualGapDuration;
		MediaIpcMessage ipcMsg = new MediaIpcMessage();
		ipcMsg.messageType = MediaIpcMessageType.AUDIO_GAP;
		ipcMsg.sequenceNumber = ipcContext.sessionTopicSeqNoGenerator.getNextSeqNo(sessionId, streamId);
		ipcMsg.sessionId = sessionId;
		ipcMsg.streamNumber = streamId;
		ipcMsg.timeStamp = streamTime;
		try {
			ipcMsg.messagePayload = ipcMsgPayload.toByteArray();
			ipcMessageList.offer(ipcMsg);
		} catch(IOException e) {
			LogUtility.error(logger, sessionId, "Cannot create IPC message", e);
			streamTime -= actualGapDuration;
			return 0;
		}
		return actualGapDuration;
	}
	
	public RtpAudioIpcStream(MediaIpcStreamContext ipcContext) {
		super(ipcContext);
		this.rtpTimeStampIncrement = 0;
		this.ptAudio = -1;
		this.ptComfortNoise = -1;
	}
	
	public RtpAudioIpcStream(MediaIpcStreamContext ipcContext,
			AudioMediaFormat audioMediaFormat) {
		this(ipcContext);
		setAudioMediaFormat(audioMediaFormat);
	}
	
	@Override
	public AudioMediaFormat getAudioMediaFormat() {
		return audioMediaFormat;
	}

	/**
	 * Rejected once started. Payload types are reset to -1 and then read from the format's custom
	 * properties as a Java XML properties document, so both stay -1 when there are none. Bad
	 * numbers or unreadable XML throw IllegalArgumentException, and the current format is kept.
	 */
	public void setAudioMediaFormat(AudioMediaFormat audioMediaFormat) {
		if(isStarted()) {
			throw new IllegalStateException("Stream is in progress");
		} else {
			// Extract RTP payload types from audio media format
			ptAudio = -1;
			ptComfortNoise = -1;
			if(audioMediaFormat.customProperties != null) {
				ByteArrayInputStream bais = new ByteArrayInputStream(
					audioMediaFormat.customProperties);
				try {
					Properties mfProps = new Properties();
					mfProps.loadFromXML(bais);
					String pv = mfProps.getProperty("rtp.audio.pt");
					if(pv != null) try {
						ptAudio = Integer.parseInt(pv.trim());
					} catch(NumberFormatException e) {
						throw new IllegalArgumentException("Bad audio payload type: " + pv, e);
					}
					pv = mfProps.getProperty("rtp.comfort.noise.pt");
					if(pv != null) try {
						ptComfortNoise = Integer.parseInt(pv.trim());
					} catch(NumberFormatException e) {
						throw new IllegalArgumentException("Bad CN payload type: " + pv, e);
					}
					// Comfort noise defaults to type 13 when it is not given, unless audio itself
					// uses 13.
					if((ptAudio != 13) && (ptComfortNoise < 0)) ptComfortNoise = 13;
				} catch(IOException e) {
					throw new IllegalArgumentException("Missing audio format properties", e);
				}
			}
			this.audioMediaFormat = audioMediaFormat;
		}
	}
	
	public void handleRtpPacket(RtpPacket rtpPacket) {
		if(rtpPacketDuration <= 0) {
			initTimeProcessing(rtpPacket);
			if(rtpPacketDuration <= 0) return;
			else {
				// Timing is learned before the started and paused checks. The gap between the wall
				// clock and streamTime is passed straight to onGap, skipping handleGap's checks.
				long firstPacketDelay = System.currentTimeMillis() - streamTime;
				if(firstPacketDelay > 0) {
					if(logger.isDebugEnabled()) {
						LogUtility.debug(logger, sessionId, "First RTP packet delay " +
							firstPacketDelay + "ms");
					}
					onGap(firstPacketDelay);
				}
			}
		}
		if(!isStarted() || isPaused()) { 
			return;
		} else if(rtpPacket == null) { // no packet: advance stream time only
			// A missing packet advances both clocks by one packet and consumes a sequence number
			// without queuing a message, which leaves a hole in the numbering.
			streamTime += rtpPacketDuration;
			rtpTimeStamp += rtpTimeStampIncrement;
			ipcContext.sessionTopicSeqNoGenerator.getNextSeqNo(sessionId, streamId);
			return;
		} else if(rtpPacket.getPayloadType() == ptComfortNoise) { // CN payload
			// Update RTP timestamp to skip dropped packets without time padding
			rtpTimeStamp = rtpPacket.getTimeStamp();
			// Nothing is queued for comfort noise; the updated cursor makes the next marked packet
			// measure its silence from here.
			return;
		} else if(rtpPacket.getPayloadType() != ptAudio) { // invalid payload type
			LogUtility.warn(logger, sessionId,
				"Dropping RTP packet with PT=" + rtpPacket.getPayloadType() +
					", accepting only PT=" + ptAudio);
			return;
		} else if(rtpPacket.getPayload() == null) { // missing samples in audio payload
			LogUtility.warn(logger, sessionId, "Dropping RTP packet with missing audio samples");
			return;
		} else {
			// Handle silence markers
			if(rtpPacket.isMark() && rtpTimeStamp > 0) {
				// FIXME check if the gap is longer than 1 sample
				long silenceDuration =
					RtpMediaFormatUtility.getGapDuration(rtpTimeStamp, rtpPacket); 
				// The silence is the RTP timestamp distance from the previous packet, converted to
				// milliseconds by getGapDuration.
				if(logger.isDebugEnabled()) {
					LogUtility.debug(logger, sessionId, "Silence duration " +
						silenceDuration + "ms on RTP mark");
				}
				onGap(silenceDuration);
			}
			// Update RTP timestamp to skip dropped packets without time padding
			rtpTimeStamp = rtpPacket.getTimeStamp();
			// Like gaps, segments are stamped with the stream time at the end of the audio they
			// carry.
			streamTime += rtpPacketDuration;
			// Send IPC message
			AudioSegmentPayload ipcMsgPayload = new AudioSegmentPayload();
			ipcMsgPayload.duration = rtpPacketDuration;
			ipcMsgPayload.samples = rtpPacket.getPayload();
			MediaIpcMessage ipcMsg = new MediaIpcMessage();
			ipcMsg.messageType = MediaIpcMessageType.AUDIO_SEGMENT;
			ipcMsg.sequenceNumber = ipcContext.sessionTopicSeqNoGenerator.getNextSeqNo(sessionId, streamId);
			ipcMsg.sessionId = sessionId;
			ipcMsg.streamNumber = streamId;
			ipcMsg.timeStamp = streamTime;
			try {
				ipcMsg.messagePayload = ipcMsgPayload.toByteArray();
			} catch(IOException e) {
				LogUtility.error(logger, sessionId, "Cannot create IPC message", e);
				return;
			}
			ipcMessageList.offer(ipcMsg);
		}
	}
	
	/**
	 * Returns 0 and queues nothing unless the stream is started and not paused.
	 */
	public long handleGap(long gapDuration) {
		if(isStarted() && !isPaused()) {
			return onGap(gapDuration);
		} else { 
			return 0;
		}
	}
	
}
