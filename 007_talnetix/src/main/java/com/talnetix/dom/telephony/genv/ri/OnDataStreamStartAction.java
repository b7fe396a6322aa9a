/*
 * Registers a media stream for data-event handling when its start message carries the
 * TELEPHONE_EVENT codec. execute advances the shared session clock and decodes the stream start
 * payload. It then seeds the per-stream sequence number and adds the stream number to
 * dataStreamList, which OnDataEventAction checks before processing any data event. Other codecs
 * are logged and passed without registration, and a payload that cannot be decoded takes the fail
 * transition.
 */
package com.talnetix.dom.telephony.genv.ri;

import com.dorlatro.fsm.FsmPassFailAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.ipc.topic.session.DataStreamStartPayload;
import com.dorlatro.ipc.topic.session.MediaIpcMessage;
import com.dorlatro.media.DataCodecType;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OnDataStreamStartAction extends FsmPassFailAction<MediaIpcMessage> {
    
    private static Logger fsmLogger = LoggerFactory.getLogger("com.talnetix.dom.telephony.genv.ri");

    private GenVSessionFsmContext fsmContext;
    private GenVSessionContext sContext;

    public OnDataStreamStartAction(GenVSessionFsmContext ctx,
            FsmTransition pass, FsmTransition fail) {
        super(pass, fail);
        fsmContext = ctx;
        sContext = fsmContext.sContext;
    }
    
    /////////////////////////////////////////////////////////////////////
    // FsmPassFailAction
    /////////////////////////////////////////////////////////////////////

    public FsmTransition execute(MediaIpcMessage ipcMsg)  {

        // Forward-only clock update, as in the other actions: an older timeStamp changes neither
        // sessionTime nor sessionTimeGap.
        if (ipcMsg.timeStamp > fsmContext.sessionTime) {
            fsmContext.sessionTimeGap = ipcMsg.timeStamp - fsmContext.sessionTime;
            fsmContext.sessionTime = ipcMsg.timeStamp;
        }

        // Boxed before decoding, but used only by the dataStreamList add below.
        Integer ipcStreamNo = new Integer((int)ipcMsg.streamNumber);
        
        // extract IPC msg's DTMF data stream start payload
        DataStreamStartPayload ipcMsgPayload = new DataStreamStartPayload();
        try {
            ipcMsgPayload.fromByteArray(ipcMsg.messagePayload);
        } catch(IOException e) {
            fsmLogger.error(sContext.sessionId + ": Cannot extract IPC payload", e); 
            return fail(ipcMsg);
        }
        
        // only DTMF data format supported
        if (ipcMsgPayload.mediaFormat.codecType != DataCodecType.TELEPHONE_EVENT) {
            fsmLogger.debug(sContext.sessionId + ": Unsupported data codec, ignoring session stream " + ipcMsg.streamNumber);
            // Returning here skips both the sequence seeding and the list add, so later data
            // events on this stream are passed over unprocessed.
            return pass(ipcMsg);
        }
        
        // set the last seq number received
        sContext.sessionTopicSeqNoValidator.setLastSeqNo(sContext.sessionId,
                ipcMsg.streamNumber, ipcMsg.sequenceNumber);

        // mark the stream number as identifying a session DTMF data stream
        fsmContext.dataStreamList.add(ipcStreamNo);
        
        // The guard avoids building the message string when debug logging is off.
        if (fsmLogger.isDebugEnabled()) {
            fsmLogger.debug(sContext.sessionId + ": Start of session data stream: " + ipcMsg.streamNumber + ", data format: TELEPHONE_EVENT");
        }
        
        return pass(ipcMsg);
    }

    public FsmTransition onThrowable(Throwable cause, MediaIpcMessage ipcMsg) {
        fsmLogger.error(sContext.sessionId + ": Unexpected", cause);
        return fail(ipcMsg);
    }
}
