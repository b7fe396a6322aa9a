/*
 * Turns telephone events from an RTP channel into data-event IPC messages on a data IPC stream.
 * Each batch of named events sets the stream time and joins its DTMF digits and selcal characters,
 * in arrival order, into one string. That string is queued as a single message stamped with that
 * time and the next sequence number for the session and stream. Tone events only set the stream
 * time.
 */
package com.dorlatro.appliance.ipc.rtp;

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
import com.dorlatro.util.LogUtility;

import java.io.IOException;
import java.util.List;

/**
 * IPC data stream from a RTP telephone event stream
 */
public class RtpTelephoneEventIpcStream extends DataIpcStream implements RtpEventListener {
    
    @Override
    protected DataMediaFormat getDataMediaFormat() {
        // A new format object is built on each call, with only the codec type set.
        DataMediaFormat dmf = new DataMediaFormat();
        dmf.codecType = DataCodecType.TELEPHONE_EVENT;
        return dmf;
    }

    public RtpTelephoneEventIpcStream(MediaIpcStreamContext ipcContext,
        DataStreamTimeProvider streamTimeProvider)
    {
        super(ipcContext, streamTimeProvider);
    }
    
    public void handleRtpNamedEvent(List<RtpNamedEvent> rtpEventList) {
        
        this.setStreamTime();
        
        String digits = null;
        
        // Events that are neither DTMF digits nor selcal characters are skipped; for example,
        // digit 1, another kind of event and selcal A yield the string 1A.
        for (RtpNamedEvent rtpEvent : rtpEventList) {
            
            if (rtpEvent.isDtmfDigit()) {
                if (digits == null) {
                    digits = Character.toString(rtpEvent.getDtmfDigit());
                }
                else {
                    digits = digits + Character.toString(rtpEvent.getDtmfDigit());
                }
            }
            else if (rtpEvent.isSelcalChar()) {
                if (digits == null) {
                    digits = Character.toString(rtpEvent.getSelcalChar());
                }
                else {
                    digits = digits + Character.toString(rtpEvent.getSelcalChar());
                }
            }
            
        }
        
        // A batch with no digit or selcal character, including an empty list, queues nothing,
        // though the stream time has already been set.
        if (digits != null) {
        
            DataEventPayload mediaIpcMsgPayload = new DataEventPayload();
            // getBytes encodes with the platform default charset.
            mediaIpcMsgPayload.eventData = digits.getBytes();
            
            MediaIpcMessage ipcMsg = new MediaIpcMessage();
            ipcMsg.messageType = MediaIpcMessageType.DATA_EVENT;
            ipcMsg.sequenceNumber =
                this.ipcContext.sessionTopicSeqNoGenerator.getNextSeqNo(this.sessionId, this.streamId);
            ipcMsg.sessionId = this.sessionId;
            ipcMsg.streamNumber = this.streamId;
            // The time set at the start of this call, so every character in the batch shares one
            // time stamp.
            ipcMsg.timeStamp = this.streamTime;
            
            try {
                ipcMsg.messagePayload = mediaIpcMsgPayload.toByteArray();
                this.ipcMessageList.offer(ipcMsg);
            }
            catch (IOException e)
            {
                // When the payload cannot be encoded, the message is logged and dropped instead of
                // being queued.
                LogUtility.error(logger, this.sessionId, "Cannot create IPC payload", e);
            }
                
        }
         
    }
    
    public void handleRtpToneEvent(List<RtpToneEvent> rtpEventList) {
        // Tone events produce no message; only the stream time is set.
        this.setStreamTime();
    }
    
}
