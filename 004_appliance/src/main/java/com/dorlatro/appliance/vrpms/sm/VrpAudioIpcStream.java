/*
 * Turns RTP packets of one session stream into queued media IPC messages, keeping a running stream
 * clock (streamTime) in step with call time. Each packet becomes an AUDIO_SEGMENT that advances
 * the clock by one fixed frame duration. When call time has run too far ahead, an AUDIO_GAP is
 * queued first to fill the silence. Every message takes the next sequence number for its session
 * and stream from the shared context generator and is stamped with the clock after the advance.
 */
package com.dorlatro.appliance.vrpms.sm;

import com.dorlatro.appliance.ipc.AudioIpcStream;
import com.dorlatro.appliance.ipc.MediaIpcStreamContext;
import com.dorlatro.ipc.topic.session.AudioGapPayload;
import com.dorlatro.ipc.topic.session.AudioSegmentPayload;
import com.dorlatro.ipc.topic.session.MediaIpcMessage;
import com.dorlatro.ipc.topic.session.MediaIpcMessageType;
import com.dorlatro.media.AudioMediaFormat;
import com.dorlatro.media.AudioMediaFormatUtility;
import com.dorlatro.protocol.rtp.RtpPacket;
import com.dorlatro.util.LogUtility;

import java.io.IOException;

class VrpAudioIpcStream extends AudioIpcStream {
    private AudioMediaFormat audioMediaFormat;
    /**
     * Truncated frame duration of the audio format; each segment advances the clock by it, and
     * twice it is the tolerance before a gap is declared.
     */
    private long rtpFrameDuration;

    @Override
    protected AudioMediaFormat getAudioMediaFormat() {
        return audioMediaFormat;
    }

    @Override
    protected long onGap(long gapDuration) {
        // The clock moves before serialization, so on failure it stays advanced while nothing is
        // queued and 0 is returned.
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
            return 0;
        }

        ipcMessageList.offer(ipcMsg);
        return gapDuration;
    }

    public VrpAudioIpcStream(MediaIpcStreamContext ipcContext, AudioMediaFormat amf) {
        super(ipcContext);
        this.audioMediaFormat = amf;
        rtpFrameDuration = (long) AudioMediaFormatUtility.getFrameDuration(amf);
    }

    /**
     * A callTime equal to or behind streamTime leaves the clock and queue untouched.
     */
    public void handleGap(long callTime) {
        long silenceTime = 0;
        if (callTime > streamTime) {
            silenceTime = callTime - streamTime;
        }

        if (silenceTime <= 0) {
            return;
        }

        onGap(silenceTime);
    }

    public void handleRtpPacket(RtpPacket rtpPacket, long callTime) {
        long silenceTime = 0;
        if (callTime > streamTime) {
            silenceTime = callTime - streamTime;
        }

        // With a 20 ms frame the threshold is 40: clock 950 and callTime 1000 give silence 50, so
        // a 50 gap is queued, the clock jumps to 1000 and the segment is stamped 1020; silence of
        // 30 is absorbed and the segment is stamped 970.
        long safeGapTime = 2 * rtpFrameDuration;

        if (silenceTime > safeGapTime) {
            if (logger.isDebugEnabled()) {
                LogUtility.debug(logger, sessionId, "Moving stream " + streamId + " time forward by " + silenceTime + "ms");
            }
            streamTime = callTime;

            AudioGapPayload ipcMsgPayload = new AudioGapPayload();
            ipcMsgPayload.duration = silenceTime;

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
                return;
            }
            ipcMessageList.offer(ipcMsg);
        }

        // Payload type 100 must carry exactly 24 bytes; other lengths are dropped before the clock
        // advances, though any gap above is already queued.
        if (rtpPacket.getPayloadType() == 100) {
            // AMBE
            if (rtpPacket.getPayload().length != 24) {
                LogUtility.warn(logger, sessionId, "Discarding RTP packet with bad AMBE payload (<24 bytes)");
                return;
            }
        }

        // The clock advances a full frame whatever the payload size.
        streamTime += rtpFrameDuration;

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
        } catch (IOException e) {
            LogUtility.error(logger, sessionId, "Cannot create IPC message", e);
            return;
        }
        ipcMessageList.offer(ipcMsg);
    }
}
