/*
 * Publishes XML text as DATA_EVENT IPC messages on a data stream that reports the XML codec. The
 * two handleXml entry points first set the stream time, either from the base class or from a
 * caller-supplied event time, and then delegate to onXml. onXml serializes the bytes, numbers the
 * message and queues it, and it depends on that order because it reads streamTime.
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
import com.dorlatro.util.LogUtility;

import java.io.IOException;

public class SipXmlEventIpcStream extends DataIpcStream {
    @Override
    protected DataMediaFormat getDataMediaFormat() {
        DataMediaFormat dmf = new DataMediaFormat();
        dmf.codecType = DataCodecType.XML;
        return dmf;
    }

    /**
     * Reads streamTime without setting it, so callers must call a setStreamTime variant first. The
     * sequence number is drawn before serialization, and a payload that fails to serialize is
     * logged and dropped.
     */
    private void onXml(String xml) {
        DataEventPayload mediaIpcMsgPayload = new DataEventPayload();
        // Uses the platform default charset, so the XML's bytes depend on that charset.
        mediaIpcMsgPayload.eventData = xml.getBytes();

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

    public SipXmlEventIpcStream(MediaIpcStreamContext ipcContext,
            DataStreamTimeProvider streamTimeProvider) {
        super(ipcContext, streamTimeProvider);
    }

    // SIP Xml Event Handler
    public void handleXml(String xml) {
        setStreamTime();
        onXml(xml);
    }

    /**
     * Lets the caller stamp the message with the event's own time instead of the time that the
     * no-argument setStreamTime() sets.
     */
    public void handleXml(String xml, long eventTime) {
        setStreamTime(eventTime);
        onXml(xml);
    }
}
