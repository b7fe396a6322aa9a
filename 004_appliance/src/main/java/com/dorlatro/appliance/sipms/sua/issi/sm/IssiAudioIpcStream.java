/*
 * Turns ISSI voice frames into AUDIO_SEGMENT IPC messages, and adds AUDIO_GAP messages when the
 * frame types show that frames were skipped. Full-rate lists go through handleFullRate and single
 * half-rate packets through handleHalfRate. Each path compares the incoming frame type with the
 * last one it saw to count missing frames, calls onGap, and then queues the new segments. Both
 * paths advance the inherited streamTime by one frameDuration per frame and stamp each message
 * with it, so gaps and segments share one timeline. Messages go onto ipcMessageList with sequence
 * numbers drawn per session and stream from the context's generator.
 */
package com.dorlatro.appliance.sipms.sua.issi.sm;

import com.dorlatro.appliance.ipc.AudioIpcStream;
import com.dorlatro.appliance.ipc.MediaIpcStreamContext;
import com.dorlatro.ipc.topic.session.AudioGapPayload;
import com.dorlatro.ipc.topic.session.AudioSegmentPayload;
import com.dorlatro.ipc.topic.session.MediaIpcMessage;
import com.dorlatro.ipc.topic.session.MediaIpcMessageType;
import com.dorlatro.media.AudioMediaFormat;
import com.dorlatro.media.AudioMediaFormatUtility;
import com.dorlatro.protocol.issi.rtp.IssiFullRateVoice;
import com.dorlatro.protocol.issi.rtp.IssiHalfRateVoice;
import com.dorlatro.util.LogUtility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class IssiAudioIpcStream extends AudioIpcStream {

	// Audio media format
	private AudioMediaFormat audioMediaFormat;
	
	// VR Audio frame duration
	private long frameDuration;
	
	@Override
	protected AudioMediaFormat getAudioMediaFormat() {
		return audioMediaFormat;
	}
	
	@Override
	protected long onGap(long gapDuration) {
		// Stream time is advanced before the message is stamped, so the gap message carries the
		// time at the end of the gap.
		streamTime += gapDuration;
		
		AudioGapPayload ipcMsgPayload = new AudioGapPayload();
		ipcMsgPayload.duration = gapDuration;
		
		MediaIpcMessage ipcMsg = new MediaIpcMessage();
		ipcMsg.messageType = MediaIpcMessageType.AUDIO_GAP;
		ipcMsg.sequenceNumber = ipcContext.sessionTopicSeqNoGenerator.getNextSeqNo(sessionId, streamId);
		ipcMsg.sessionId = sessionId;
		ipcMsg.streamNumber = streamId;
		ipcMsg.timeStamp = streamTime;
		try {
			ipcMsg.messagePayload = ipcMsgPayload.toByteArray();
		} catch (IOException e) {
			LogUtility.error(logger, sessionId, "Cannot create IPC message", e);
			// Returns 0 with nothing queued when the payload cannot be serialized; on success the
			// full gapDuration is returned.
			return 0;
		}
		
		ipcMessageList.offer(ipcMsg);
		
		return gapDuration;

	}
	
	public IssiAudioIpcStream(MediaIpcStreamContext ipcContext, AudioMediaFormat amf) {
	
		super(ipcContext);
		
		audioMediaFormat = amf;
		// The cast drops any fractional part of the format's frame duration.
		frameDuration = (long) AudioMediaFormatUtility.getFrameDuration(amf);
		
		lastFullRateVoice = null;
		lastHalfRateVoice = null;
		
	}
	
	//	Last Full Rate Voice frame
	private IssiFullRateVoice lastFullRateVoice;
	/**
	 * Built lazily on the first gap check and reused afterwards; only a value's position in this
	 * 18-entry order matters, as the distance between two frame types.
	 */
	private List<Integer> fullRateSuperframe = null;

	public void handleFullRate(List<IssiFullRateVoice> fullRateVoiceList) {
		
		if (fullRateVoiceList == null || fullRateVoiceList.isEmpty()) {
			return;
		}
		
		// There is no gap check until a previous frame exists, so the first list after
		// construction never produces a gap.
		if (lastFullRateVoice != null) {
			
			if (fullRateSuperframe == null) {
				
				fullRateSuperframe = new ArrayList<Integer>(18);

				fullRateSuperframe.add(0xc2);
				fullRateSuperframe.add(0xc3);
				fullRateSuperframe.add(0xc4);
				fullRateSuperframe.add(0xc5);
				fullRateSuperframe.add(0xc6);
				fullRateSuperframe.add(0xc7);
				fullRateSuperframe.add(0xc8);
				fullRateSuperframe.add(0xc9);
				fullRateSuperframe.add(0x6a);
				fullRateSuperframe.add(0xcb);
				fullRateSuperframe.add(0xcc);
				fullRateSuperframe.add(0x6d);
				fullRateSuperframe.add(0x6e);
				fullRateSuperframe.add(0x6f);
				fullRateSuperframe.add(0x70);
				fullRateSuperframe.add(0x71);
				fullRateSuperframe.add(0x72);
				fullRateSuperframe.add(0x73);
				
			}

			// Only the first frame of the list is compared with the previous one; frames inside
			// one list are not checked against each other.
			IssiFullRateVoice fullRateVoice = fullRateVoiceList.get(0);
			
			// A frame type not in the table gives index -1, which enters the arithmetic below
			// unchanged.
			int frameIdx = fullRateSuperframe.indexOf(fullRateVoice.getFrameType());
			int lastFrameIdx = fullRateSuperframe.indexOf(lastFullRateVoice.getFrameType());

			// Determine number of lost Full Rate frames during a gap
			int lostFrames = 0;
			
			// The same position twice means one whole cycle passed, counted as 17 lost frames.
			if (frameIdx == lastFrameIdx) {
				lostFrames = fullRateSuperframe.size() - 1;
			}
			else if (frameIdx > lastFrameIdx) {
				// Example: last index 2 and current index 5 give 5 - 2 - 1 = 2 lost frames.
				lostFrames = frameIdx - lastFrameIdx - 1;
			}
			else {
				// The order wraps around. Example: last index 16 and current index 1 give 18 - 16
				// - 1 + 1 = 2 lost frames (indices 17 and 0).
				lostFrames = fullRateSuperframe.size() - lastFrameIdx - 1 + frameIdx;
			}
			 
			if (lostFrames > 0) {
				onGap(lostFrames * frameDuration);
			}

		}
		
		for (IssiFullRateVoice fullRateVoice : fullRateVoiceList) {

			// Updated for each frame, so after the loop it holds the list's final frame, which the
			// next call compares against.
			lastFullRateVoice = fullRateVoice;
			streamTime += frameDuration;

			byte[] vf = fullRateVoice.getVoiceFrame();
			
			AudioSegmentPayload ipcMsgPayload = new AudioSegmentPayload();
			ipcMsgPayload.duration = frameDuration;
			ipcMsgPayload.samples = vf;
			
			MediaIpcMessage ipcMsg = new MediaIpcMessage();
			ipcMsg.messageType = MediaIpcMessageType.AUDIO_SEGMENT;
			ipcMsg.sequenceNumber = ipcContext.sessionTopicSeqNoGenerator.getNextSeqNo(sessionId, streamId);
			ipcMsg.sessionId = sessionId;
			ipcMsg.streamNumber = streamId;
			ipcMsg.timeStamp = streamTime;
			try {
				ipcMsg.messagePayload = ipcMsgPayload.toByteArray();
			} catch (IOException e) {
				LogUtility.error(logger, sessionId, "Cannot create IPC message", e);
				// The remaining frames of the list are dropped; streamTime and lastFullRateVoice
				// already reflect this frame.
				return;
			}
			
			ipcMessageList.offer(ipcMsg);

		}

	}
	
	//	Last Half Rate Voice frame
	private IssiHalfRateVoice lastHalfRateVoice;
	
	public void handleHalfRate(IssiHalfRateVoice halfRateVoice) {
		
		if (halfRateVoice == null) {
			return;
		}

		// A current frame type of 5 skips gap detection entirely, though it still becomes the last
		// frame below.
		if (lastHalfRateVoice != null && halfRateVoice.getFrameType() != 5) {

			// Determine number of lost frames during a gap
			int lostFrames = 0; 

			// Check the switch of two consecutive audio modes
			if (lastHalfRateVoice.getFrameType() == 1) {
				// Lost-frame counts are keyed by the previous and current frame types. Example:
				// previous 1 and current 3 give 4 lost frames, that is a gap of 4 × frameDuration.
				// Pairs not listed leave lostFrames at 0 and produce no gap.
				if (halfRateVoice.getFrameType() == 3) {
					lostFrames = 4;
				}
				else if (halfRateVoice.getFrameType() == 4) {
					lostFrames = 8;
				}
				else if (halfRateVoice.getFrameType() == 6) {
					lostFrames = 12;
				}
				else if (halfRateVoice.getFrameType() == 1) {
					lostFrames = 14;
				}
			}
			else if (lastHalfRateVoice.getFrameType() == 2) {
				if (halfRateVoice.getFrameType() == 4) {
					lostFrames = 4;
				}
				else if (halfRateVoice.getFrameType() == 6) {
					lostFrames = 8;
				}
				else if (halfRateVoice.getFrameType() == 1) {
					lostFrames = 10;
				}
				else if (halfRateVoice.getFrameType() == 2) {
					lostFrames = 14;
				}
			}
			else if (lastHalfRateVoice.getFrameType() == 3) {
				if (halfRateVoice.getFrameType() == 6) {
					lostFrames = 4;
				}
				else if (halfRateVoice.getFrameType() == 1) {
					lostFrames = 6;
				}
				else if (halfRateVoice.getFrameType() == 2) {
					lostFrames = 10;
				}
				else if (halfRateVoice.getFrameType() == 3) {
					lostFrames = 14;
				}
			}
			else if (lastHalfRateVoice.getFrameType() == 4) {
				if (halfRateVoice.getFrameType() == 1) {
					lostFrames = 2;
				}
				else if (halfRateVoice.getFrameType() == 2) {
					lostFrames = 6;
				}
				else if (halfRateVoice.getFrameType() == 3) {
					lostFrames = 10;
				}
				else if (halfRateVoice.getFrameType() == 4) {
					lostFrames = 14;
				}
			}
			else if (lastHalfRateVoice.getFrameType() == 6) {
				if (halfRateVoice.getFrameType() == 2) {
					lostFrames = 4;
				}
				else if (halfRateVoice.getFrameType() == 3) {
					lostFrames = 8;
				}
				else if (halfRateVoice.getFrameType() == 4) {
					lostFrames = 12;
				}
				else if (halfRateVoice.getFrameType() == 6) {
					lostFrames = 16;
				}
			}
			else if (lastHalfRateVoice.getFrameType() == 5) {
				if (halfRateVoice.getFrameType() == 1) {
					lostFrames = 2;
				}
				else if (halfRateVoice.getFrameType() == 2) {
					lostFrames = 6;
				}
				else if (halfRateVoice.getFrameType() == 3) {
					lostFrames = 10;
				}
				else if (halfRateVoice.getFrameType() == 4) {
					lostFrames = 14;
				}
			}

			if (lostFrames > 0) {
				onGap(lostFrames * frameDuration);
			}

		}
		
		// Stored before any segment is built, so a later serialization failure still leaves this
		// packet as the reference for the next gap check.
		lastHalfRateVoice = halfRateVoice;
		
		// Formulate data msg and send to IPC
		int frameCnt = (halfRateVoice.getFrameType() == 6) ? 2 : 4;
		// A packet of type 6 yields 2 frames and every other type yields 4; each frame is an
		// 8-byte slice of this array.
		byte[] vfs = halfRateVoice.getVoiceFrames();

		for (int idx = 0; idx < frameCnt; idx++) {
			
			streamTime += frameDuration;
			
			// copyOfRange zero-pads a slice that runs past the end of the array, and throws if the
			// slice's start lies beyond the end.
			byte[] vf = Arrays.copyOfRange(vfs, idx * 8, idx * 8 + 8);
			
			AudioSegmentPayload ipcMsgPayload = new AudioSegmentPayload();
			ipcMsgPayload.duration = frameDuration;
			ipcMsgPayload.samples = vf;
			
			MediaIpcMessage ipcMsg = new MediaIpcMessage();
			ipcMsg.messageType = MediaIpcMessageType.AUDIO_SEGMENT;
			ipcMsg.sequenceNumber = ipcContext.sessionTopicSeqNoGenerator.getNextSeqNo(sessionId, streamId);
			ipcMsg.sessionId = sessionId;
			ipcMsg.streamNumber = streamId;
			ipcMsg.timeStamp = streamTime;
			try {
				ipcMsg.messagePayload = ipcMsgPayload.toByteArray();
			} catch (IOException e) {
				LogUtility.error(logger, sessionId, "Cannot create IPC message", e);
				// A failure here stops the rest of this packet's frames; streamTime has already
				// moved forward for the failed frame.
				return;
			}
			
			ipcMessageList.offer(ipcMsg);
			
		}

	}
	
}
