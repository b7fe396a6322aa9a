/*
 * Turns RTP packets that each carry exactly one frame of a framed audio format into AUDIO_SEGMENT
 * and AUDIO_GAP IPC messages on the inherited ipcMessageList. The messages are timed with the
 * inherited streamTime and numbered by the context's per-stream sequence generator. The frame
 * duration is taken from the format at onStart rather than from packets, so setAudioMediaFormat
 * must be called first. Gaps added through onGap or onDrop are whole frames, and a marked packet
 * adds silence counted in frames from the RTP timestamp distance to the previous packet. onDrop
 * pushes queued messages later to open a gap at the head of the queue.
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
import com.dorlatro.protocol.rtp.RtpPacket;
import com.dorlatro.protocol.rtp.nio.RtpPacketListener;
import com.dorlatro.util.LogUtility;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Properties;

public class RtpAudioIpcStreamFRAMED extends AudioIpcStream
		implements RtpPacketListener {
	
	protected AudioMediaFormat audioMediaFormat = null;
	/**
	 * Whole milliseconds per frame, set at onStart by truncating the format's frame duration; for
	 * example, 22.5 becomes 22.
	 */
	protected long rtpFrameDuration = 0;
	/**
	 * RTP timestamp of the last audio or comfort-noise packet, moved by bytesPerFrame per frame;
	 * zero, as after start, turns off marker-gap handling.
	 */
	protected long rtpTimeStamp = 0;
	protected int rtpAudioPt;
	protected int rtpComfortNoisePt;
	
	@Override
	protected void onStart() throws IOException {
		if(audioMediaFormat == null) {
			throw new IllegalStateException("Specify audio format for stream");
		} else {
			rtpFrameDuration = (long)AudioMediaFormatUtility.getFrameDuration(audioMediaFormat);
			rtpTimeStamp = 0;
			super.onStart();
		}
	}
	
	/**
	 * Opens a gap ahead of every queued message, sized from the head message's timestamp to
	 * dropTime in whole frames that cover the span. With 20 ms frames, a 45 ms span of 2.25 frames
	 * rounds to 2, which gives 40 ms; that is short of 45, so a third frame is added and the gap
	 * is 60 ms. Each queued message moves later by the gap plus the head's own duration and goes
	 * up one sequence number, and the gap takes the head's old number.
	 */
	@Override
	protected void onDrop(long dropTime) {
		if(ipcMessageList.isEmpty()) return;
		long firstTimeStamp = getFirstTimeStamp();
		long dropDuration = dropTime - firstTimeStamp;
		int missedFrames = (int)Math.round(AudioMediaFormatUtility.getFramesInDuration(
			getAudioMediaFormat(), dropDuration));
		// A span under half a frame rounds to zero, so nothing is inserted.
		if(missedFrames <= 0) return;
		long actualDropDuration = rtpFrameDuration * missedFrames;
		if(actualDropDuration < dropDuration) {
			// If the count of missed frames is not a round number, pad with an extra frame
			missedFrames++;
			actualDropDuration += rtpFrameDuration;
		}
		if(logger.isDebugEnabled()) {
			LogUtility.debug(logger, sessionId, "Delaying IPC messages on stream " +
				streamId + ", time gap " + actualDropDuration + "ms");
		}
		MediaIpcMessage ipcMsg = ipcMessageList.peek();
		long firstSeqNo = ipcMsg.sequenceNumber;
		long timeShift = actualDropDuration;
		switch(ipcMsg.messageType) {
		case AUDIO_SEGMENT:
			timeShift += rtpFrameDuration;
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
			// If serialization fails, the shift and renumbering are undone, leaving the queue
			// unchanged.
			ipcMsgIter = ipcMessageList.iterator();
			while(ipcMsgIter.hasNext()) {
				ipcMsg = ipcMsgIter.next();
				ipcMsg.timeStamp -= timeShift;
				ipcMsg.sequenceNumber--;
			}
			return;
		}
		streamTime += actualDropDuration;
		// Consumes one generator number while started to account for the extra queued message.
		if(isStarted()) ipcContext.sessionTopicSeqNoGenerator.getNextSeqNo(sessionId, streamId);
	}
	
	/**
	 * Rounds the same way as onDrop. A gap under half a frame returns 0 with nothing queued;
	 * otherwise whole frames at least as long as gapDuration are queued as silence, stamped with
	 * the stream time at its end. Returns the duration added, or 0 after rolling back streamTime
	 * if serialization fails.
	 */
	@Override
	protected long onGap(long gapDuration) {
		int gapFrames = (int)Math.round(AudioMediaFormatUtility.getFramesInDuration(
			getAudioMediaFormat(), gapDuration));
		if(gapFrames <= 0) return 0;
		long actualGapDuration = rtpFrameDuration * gapFrames;
		if(actualGapDuration < gapDuration) {
			// If the count of missed frames is not a round number, pad with an extra frame
			gapFrames++;
			actualGapDuration += rtpFrameDuration;
		}
		if(logger.isDebugEnabled()) {
			LogUtility.debug(logger, sessionId, "Adding " + gapFrames + " frames to stream " + streamId);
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
	
	public RtpAudioIpcStreamFRAMED(MediaIpcStreamContext ipcContext) {
		super(ipcContext);
	}
		
	public RtpAudioIpcStreamFRAMED(MediaIpcStreamContext ipcContext,
			AudioMediaFormat audioMediaFormat) {
		this(ipcContext);
		setAudioMediaFormat(audioMediaFormat);
	}
	
	@Override
	public AudioMediaFormat getAudioMediaFormat() {
		return audioMediaFormat;
	}

	/**
	 * Rejected after start. Reads the audio and comfort-noise payload types from the format's
	 * custom properties, stored as a Java XML properties document, and leaves both at -1 when
	 * there are none. Bad numbers or unreadable XML throw IllegalArgumentException, and the
	 * current format is kept.
	 */
	public void setAudioMediaFormat(AudioMediaFormat audioMediaFormat) {
		if(isStarted()) {
			throw new IllegalStateException("Stream is in progress");
		} else {
			// Extract RTP payload types from audio media format
			rtpAudioPt = -1;
			rtpComfortNoisePt = -1;
			if(audioMediaFormat.customProperties != null) {
				ByteArrayInputStream bais = new ByteArrayInputStream(
					audioMediaFormat.customProperties);
				try {
					Properties mfProps = new Properties();
					mfProps.loadFromXML(bais);
					String pv = mfProps.getProperty("rtp.audio.pt");
					if(pv != null) try {
						rtpAudioPt = Integer.parseInt(pv.trim());
					} catch(NumberFormatException e) {
						throw new IllegalArgumentException("Bad audio payload type: " + pv, e);
					}
					pv = mfProps.getProperty("rtp.comfort.noise.pt");
					if(pv != null) try {
						rtpComfortNoisePt = Integer.parseInt(pv.trim());
					} catch(NumberFormatException e) {
						throw new IllegalArgumentException("Bad CN payload type: " + pv, e);
					}
					// Comfort noise defaults to payload type 13 whenever its property is absent.
					if(rtpComfortNoisePt < 0) rtpComfortNoisePt = 13;
				} catch(IOException e) {
					throw new IllegalArgumentException("Missing audio format properties", e);
				}
			}
			this.audioMediaFormat = audioMediaFormat;
		}
	}
	
	/**
	 * Nothing is learned from packets, so every packet is ignored until start and while paused.
	 */
	public void handleRtpPacket(RtpPacket rtpPacket) {
		if(!isStarted() || isPaused()) { 
			return;
		} else if(rtpPacket == null) { // no packet: advance stream time only
			// A missing packet advances streamTime by one frame and the RTP cursor by
			// bytesPerFrame, and consumes a sequence number without queuing a message.
			streamTime += rtpFrameDuration;
			rtpTimeStamp += audioMediaFormat.bytesPerFrame;
			ipcContext.sessionTopicSeqNoGenerator.getNextSeqNo(sessionId, streamId);
			return;
		} else if(rtpPacket.getPayloadType() == rtpComfortNoisePt) { // CN payload
			// Update RTP timestamp to skip dropped packets without time padding
			rtpTimeStamp = rtpPacket.getTimeStamp();
			// Comfort noise queues nothing; the cursor update makes the next marked packet measure
			// its silence from here.
			return;
		} else if(rtpPacket.getPayloadType() != rtpAudioPt) { // invalid payload type
			LogUtility.warn(logger, sessionId,
				"Dropping RTP packet with PT=" + rtpPacket.getPayloadType() +
					", accepting only PT=" + rtpAudioPt);
			return;
		} else if(rtpPacket.getPayload() == null) { // missing samples in audio payload
			LogUtility.warn(logger, sessionId, "Dropping RTP packet with missing audio samples");
			return;
		} else if(rtpPacket.getPayload().length != audioMediaFormat.bytesPerFrame) {
			LogUtility.warn(logger, sessionId, "Dropping RTP packet with wrong number of audio samples: " +
				rtpPacket.getPayload().length);
			return;
		} else {
			// Handle silence markers
			if(rtpPacket.isMark() && rtpTimeStamp > 0) {
				// Counts frames as the timestamp distance over bytesPerFrame: a distance of 480
				// with bytesPerFrame 160 gives 3 frames, which is a 60 ms gap at 20 ms frames.
				float missedFrames = (rtpPacket.getTimeStamp() - rtpTimeStamp) /
					audioMediaFormat.bytesPerFrame;
				if(logger.isDebugEnabled()) {
					LogUtility.debug(logger, sessionId,  "Adding " + (int)missedFrames +
						" frames on RTP mark");
				}
				// This gap does not go through onGap, so it gets no whole-frame padding and no
				// zero check.
				streamTime += (long)(rtpFrameDuration * missedFrames);
				AudioGapPayload ipcMsgPayload = new AudioGapPayload();
				ipcMsgPayload.duration = (long)(rtpFrameDuration * missedFrames);
				MediaIpcMessage ipcMsg = new MediaIpcMessage();
				ipcMsg.messageType = MediaIpcMessageType.AUDIO_GAP;
				ipcMsg.sequenceNumber = ipcContext.sessionTopicSeqNoGenerator.getNextSeqNo(sessionId, streamId);
				ipcMsg.sessionId = sessionId;
				ipcMsg.streamNumber = streamId;
				ipcMsg.timeStamp = streamTime;
				try {
					ipcMsg.messagePayload = ipcMsgPayload.toByteArray();
				} catch(IOException e) {
					LogUtility.error(logger, sessionId, "Cannot create IPC message", e);
					// Returning here also leaves the packet's own segment unqueued.
					return;
				}
				ipcMessageList.offer(ipcMsg);
			}
			// Update RTP timestamp to skip dropped packets without time padding
			rtpTimeStamp = rtpPacket.getTimeStamp();
			// The segment is stamped with the stream time at the end of its frame.
			streamTime += rtpFrameDuration;
			// Send IPC message
			AudioSegmentPayload ipcMsgPayload = new AudioSegmentPayload();
			ipcMsgPayload.duration = rtpFrameDuration;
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
	 * Queues silence only while started and not paused; otherwise returns 0.
	 */
	public long handleGap(long gapDuration) {
		if(isStarted() && !isPaused()) {
			return onGap(gapDuration);
		} else { 
			return 0;
		}
	}
	
}
