/*
 * Turns DTMF and RTP named-event notifications into DATA_EVENT IPC messages for a data stream that
 * reports the TELEPHONE_EVENT codec. Each handler first calls setStreamTime(), then reads the
 * inherited streamTime into the message timestamp. It encodes the digits as text bytes in a
 * DataEventPayload and wraps them in a MediaIpcMessage numbered by the shared per-session,
 * per-stream sequence generator. The message is then offered to the inherited ipcMessageList. Tone
 * events only update the stream time and produce no message.
 */
package com.dorlatro.appliance.ipc.sip;

import com.dorlatro.appliance.ipc.DataIpcStream;
import com.dorlatro.appliance.ipc.DataStreamTimeProvider;
import com.dorlatro.appliance.ipc.MediaIpcStreamContext;
import com.dorlatro.ipc.topic.session.DataEventPayload;
import com.dorlatro.ipc.topic.session.MediaIpcMessage;
import com.dorlatro.ipc.topic.session.MediaIpcMessageType;
import com.dorlatro.media.DataCodecType;
import com.dorlatro.media.DataMediaFormat;
import com.dorlatro.protocol.rtp.RtpNamedEvent;
import com.dorlatro.protocol.rtp.RtpToneEvent;
import com.dorlatro.protocol.rtp.nio.RtpEventListener;
import com.dorlatro.protocol.sip.dtmf.DtmfContent;
import com.dorlatro.protocol.sip.dtmf.DtmfRelayContent;
import com.dorlatro.util.LogUtility;

import java.io.IOException;
import java.util.List;

/**
 * RTP data stream IPC message generator for telephone events
 *
 */
public class SipTelephoneEventIpcStream extends DataIpcStream implements RtpEventListener {
    /**
     * Builds a new format object on each call, setting only the codec type and leaving the other
     * fields at their defaults.
     */
    @Override
    protected DataMediaFormat getDataMediaFormat() {
        DataMediaFormat dmf = new DataMediaFormat();
        dmf.codecType = DataCodecType.TELEPHONE_EVENT;
        return dmf;
    }

    public SipTelephoneEventIpcStream(MediaIpcStreamContext ipcContext,
            DataStreamTimeProvider streamTimeProvider) {
        super(ipcContext, streamTimeProvider);
    }

    /**
     * The SIP DTMF content and the DTMF relay overload below follow the same steps and differ only
     * in the type of the incoming object.
     */
    public void handleDtmfContent(DtmfContent dtmfContent) {
        setStreamTime();

        // String concatenation turns the digit into its text form, so a digit 5 becomes the
        // one-character string "5".
        String digit = dtmfContent.getDigit() + "";

        DataEventPayload mediaIpcMsgPayload = new DataEventPayload();
        // getBytes() with no argument uses the platform default charset, which gives one byte per
        // character for the DTMF symbols.
        mediaIpcMsgPayload.eventData = digit.getBytes();

        MediaIpcMessage ipcMsg = new MediaIpcMessage();
        ipcMsg.messageType = MediaIpcMessageType.DATA_EVENT;
        // The sequence number is taken before serialization, so a payload that fails below still
        // uses up a number for this session and stream.
        ipcMsg.sequenceNumber = ipcContext.sessionTopicSeqNoGenerator.getNextSeqNo(sessionId, streamId);
        ipcMsg.sessionId = sessionId;
        ipcMsg.streamNumber = streamId;
        ipcMsg.timeStamp = streamTime;
        try {
            ipcMsg.messagePayload = mediaIpcMsgPayload.toByteArray();
        } catch (IOException e) {
            LogUtility.error(logger, sessionId, "Cannot create IPC payload", e);
            // On a serialization failure the event is logged and dropped, and nothing is queued.
            return;
        }

        ipcMessageList.offer(ipcMsg);
    }

    /**
     * Mirrors the DtmfContent overload step for step, including taking the sequence number before
     * serialization and dropping the event on failure.
     */
    public void handleDtmfContent(DtmfRelayContent dtmfRelayContent) {
        setStreamTime();

        String digit = dtmfRelayContent.getDigit() + "";

        DataEventPayload mediaIpcMsgPayload = new DataEventPayload();
        mediaIpcMsgPayload.eventData = digit.getBytes();

        MediaIpcMessage ipcMsg = new MediaIpcMessage();
        ipcMsg.messageType = MediaIpcMessageType.DATA_EVENT;
        ipcMsg.sequenceNumber = ipcContext.sessionTopicSeqNoGenerator.getNextSeqNo(sessionId, streamId);
        ipcMsg.sessionId = sessionId;
        ipcMsg.streamNumber = streamId;
        ipcMsg.timeStamp = streamTime;
        try {
            ipcMsg.messagePayload = mediaIpcMsgPayload.toByteArray();
        } catch (IOException e) {
            LogUtility.error(logger, sessionId, "Cannot create IPC payload", e);
            return;
        }

        ipcMessageList.offer(ipcMsg);
    }

    @Override
    public void handleRtpNamedEvent(List<RtpNamedEvent> rtpEventList) {
        setStreamTime();

        // Starting at null separates "nothing collected" from collected text, so an empty list, or
        // a list with no digit or selcal events, sends no message.
        String digits = null;
        for (RtpNamedEvent rtpEvent : rtpEventList) {
            if (rtpEvent.isDtmfDigit()) {
                if (digits == null) {
                    digits = Character.toString(rtpEvent.getDtmfDigit());
                } else {
                    digits += Character.toString(rtpEvent.getDtmfDigit());
                }
            } else if (rtpEvent.isSelcalChar()) {
                if (digits == null) {
                    digits = Character.toString(rtpEvent.getSelcalChar());
                } else {
                    digits += Character.toString(rtpEvent.getSelcalChar());
                }
            }
        }

        // Only a batch that contributed at least one character reaches here, so every message this
        // handler queues carries a non-empty payload.
        if (digits != null) {
            DataEventPayload mediaIpcMsgPayload = new DataEventPayload();
            mediaIpcMsgPayload.eventData = digits.getBytes();

            MediaIpcMessage ipcMsg = new MediaIpcMessage();
            ipcMsg.messageType = MediaIpcMessageType.DATA_EVENT;
            ipcMsg.sequenceNumber = ipcContext.sessionTopicSeqNoGenerator.getNextSeqNo(sessionId, streamId);
            ipcMsg.sessionId = sessionId;
            ipcMsg.streamNumber = streamId;
            ipcMsg.timeStamp = streamTime;
            try {
                ipcMsg.messagePayload = mediaIpcMsgPayload.toByteArray();
            } catch (IOException e) {
                LogUtility.error(logger, sessionId, "Cannot create IPC payload", e);
                return;
            }

            ipcMessageList.offer(ipcMsg);
        }
    }

    @Override
    public void handleRtpToneEvent(List<RtpToneEvent> rtpEventList) {
        setStreamTime();
    }
}
