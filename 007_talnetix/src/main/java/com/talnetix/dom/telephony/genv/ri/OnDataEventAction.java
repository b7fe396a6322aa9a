/*
 * Turns media IPC data events on registered telephone-event streams into digit notifications for
 * the session's channel. execute advances the shared session clock and skips stream numbers that
 * are not in dataStreamList, which OnDataStreamStartAction fills. It then checks the per-stream
 * sequence number, decodes the payload and hands the digits to the listener registrar with the
 * current session time. Decode failures and unexpected throwables take the fail transition, while
 * skipped, stale and delivered messages all pass.
 */
package com.talnetix.dom.telephony.genv.ri;

import com.dorlatro.fsm.FsmPassFailAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.ipc.topic.session.DataEventPayload;
import com.dorlatro.ipc.topic.session.MediaIpcMessage;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OnDataEventAction extends FsmPassFailAction<MediaIpcMessage> {
    
    private static Logger fsmLogger = LoggerFactory.getLogger("com.talnetix.dom.telephony.genv.ri");

    private GenVSessionFsmContext fsmContext;
    private GenVSessionContext sContext;

    public OnDataEventAction(GenVSessionFsmContext ctx, FsmTransition pass, FsmTransition fail) {
        super(pass, fail);
        fsmContext = ctx; 
        sContext = fsmContext.sContext;
    }

    /////////////////////////////////////////////////////////////////////
    // FsmPassFailAction
    /////////////////////////////////////////////////////////////////////    

    public FsmTransition execute(MediaIpcMessage ipcMsg)  {
        
        // advance the session time
        if (ipcMsg.timeStamp > fsmContext.sessionTime) {
            // The clock only moves forward: with sessionTime 1000 and timeStamp 1040 the gap
            // becomes 40 and the time becomes 1040, while a timeStamp of 990 changes neither.
            fsmContext.sessionTimeGap = ipcMsg.timeStamp - fsmContext.sessionTime;
            fsmContext.sessionTime = ipcMsg.timeStamp;
        }
        
        // Narrowed to int and boxed to match the Integer values that OnDataStreamStartAction adds
        // to dataStreamList.
        Integer ipcStreamNo = new Integer((int)ipcMsg.streamNumber);
                
        // ignore if not a telephone event data stream
        if (!fsmContext.dataStreamList.contains(ipcStreamNo)) {
            return pass(ipcMsg);
        }
        
        // process the DTMF data event
        long seqNoGap = 0;
        if (!sContext.sessionTopicSeqNoValidator.isNextSeqNo(sContext.sessionId,
                ipcMsg.streamNumber, ipcMsg.sequenceNumber)) {
            seqNoGap = sContext.sessionTopicSeqNoValidator.getSeqNoGap(sContext.sessionId,
                    ipcMsg.streamNumber, ipcMsg.sequenceNumber);
            // A gap below 1 is treated as stale or duplicate, and the message is dropped before
            // the last sequence number is updated.
            if (seqNoGap < 1) {
                fsmLogger.warn(sContext.sessionId + ": Stale/duplicate IPC message:\n" +ipcMsg.toString());
                return pass(ipcMsg);
            }
            
            fsmLogger.warn(sContext.sessionId + ": Early IPC message:\n" +ipcMsg.toString());
            // A message with a positive gap is still processed; a gap of 3 is logged as 2 lost
            // events.
            fsmLogger.warn(sContext.sessionId + ": Lost " + (seqNoGap -1) + " events for session  stream " + ipcMsg.streamNumber);

        }
        // Recorded before decoding, so a message whose payload then fails to parse still counts as
        // received.
        sContext.sessionTopicSeqNoValidator.setLastSeqNo(sContext.sessionId,
                ipcMsg.streamNumber, ipcMsg.sequenceNumber);

        // extract IPC msg's DTMF data event payload
        DataEventPayload ipcMsgPayload = new DataEventPayload();
        try {
            ipcMsgPayload.fromByteArray(ipcMsg.messagePayload);
        } catch(IOException e) {
            fsmLogger.error(sContext.sessionId + ": Cannot extract IPC payload", e); 
            return fail(ipcMsg);            
        }

        // extract the DTMF event
        String digits = new String(ipcMsgPayload.eventData);
                
        // notify observer
        sContext.eventListenerRegistrar.notifyDTMF(
                fsmContext.sessionTime,
                sContext.channelId,
                digits);  
        
        return pass(ipcMsg);
    }

    public FsmTransition onThrowable(Throwable cause, MediaIpcMessage ipcMsg) {
        fsmLogger.error(sContext.sessionId + ": Unexpected", cause);
        return fail(ipcMsg);
    }
}
