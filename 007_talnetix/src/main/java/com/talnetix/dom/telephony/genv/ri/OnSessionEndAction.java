/*
 * Closes a session: after a session-level sequence check it ends the sequence, advances the clock
 * and merges the final XML metadata. If OnSessionStartAction has set callStarted, it drains
 * pending audio frames from every stream in recorderAudioStreamVector to the listener registrar.
 * It then reports each stream's termination and finally call completion.
 */
package com.talnetix.dom.telephony.genv.ri;

import com.dorlatro.fsm.FsmPassFailAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.ipc.topic.session.SessionIpcMessage;
import com.dorlatro.metadata.SessionMetaData;
import com.dorlatro.metadata.SessionMetaDataUtility;
import com.dorlatro.metadata.xml.SessionMetaDataXmlUtility;

import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OnSessionEndAction extends FsmPassFailAction<SessionIpcMessage> {
    
    private static Logger fsmLogger = LoggerFactory.getLogger("com.talnetix.dom.telephony.genv.ri");

    private GenVSessionFsmContext fsmContext;
    private GenVSessionContext sContext;

    public OnSessionEndAction(GenVSessionFsmContext ctx, FsmTransition pass, FsmTransition fail) {
        super(pass, fail);
        fsmContext = ctx; 
        sContext = fsmContext.sContext;
    }
    
    /////////////////////////////////////////////////////////////////////
    // FsmPassFailAction
    /////////////////////////////////////////////////////////////////////

    public FsmTransition execute(SessionIpcMessage ipcMsg)  {

        // sanity check ipc msg seq number
        if (!sContext.sessionTopicSeqNoValidator.isNextSeqNo(sContext.sessionId,
                ipcMsg.sequenceNumber)) {
            // Uses the session-level two-argument form, not the per-stream form used for data
            // events.
            long seqNoGap = sContext.sessionTopicSeqNoValidator.getSeqNoGap(sContext.sessionId,
                    ipcMsg.sequenceNumber);
            if (seqNoGap < 1) {
                fsmLogger.warn(sContext.sessionId + ": Stale/duplicate IPC message:\n" +ipcMsg.toString());
                return pass(ipcMsg);
            }
            // An early end message is still accepted, and no lost-message count is logged for it.
            fsmLogger.warn(sContext.sessionId + ": Early IPC message:\n" +ipcMsg.toString());
        }

        // Reached only past the stale check, so a stale or duplicate end message never calls
        // endSequence.
        sContext.sessionTopicSeqNoValidator.endSequence(sContext.sessionId);

        if (ipcMsg.timeStamp > fsmContext.sessionTime) {
            fsmContext.sessionTimeGap = ipcMsg.timeStamp - fsmContext.sessionTime;
            fsmContext.sessionTime = ipcMsg.timeStamp;
        }
        
        try {
            // session end processing - merge session meta data
            SessionMetaData smd = SessionMetaDataXmlUtility.fromXmlBytes(ipcMsg.messagePayload);
            fsmContext.sessionMetaData = SessionMetaDataUtility.mergeSessionMetaData(
                    fsmContext.sessionMetaData, smd);
        } catch(JAXBException e) {
            // There is no fail return here, unlike in the start and update actions, so the call is
            // still flushed and completed with the metadata merged so far.
            fsmLogger.error(sContext.sessionId + ": Cannot extract session meta data", e);                    
        }

        if (fsmContext.callStarted) {
            
            // final audio stream flush
            boolean anyReadyFrame = true;
            
            // Each round scans for any stream reporting hasFrame, stopping at the first one, and
            // only then sends one getFrame() result per stream. The loop ends on the first round
            // whose scan finds none.
            while (anyReadyFrame) {
                
                // scan all audio streams for pending audio frames
                anyReadyFrame = false;

                for (int streamId = 0; streamId < fsmContext.recorderAudioStreamVector.size(); streamId++) {
                    
                    GenVAudioStream audioStream  = fsmContext.recorderAudioStreamVector.get(streamId);
                    
                    if (audioStream.hasFrame()) {
                        anyReadyFrame = true;
                        break;
                    }
                }
                
                // notify observers of flush audio frames
                if (anyReadyFrame) {
                    for (int streamId = 0; streamId < fsmContext.recorderAudioStreamVector.size(); streamId++) {
                        
                        GenVAudioStream audioStream  = fsmContext.recorderAudioStreamVector.get(streamId);
                        // The vector index is passed as the stream id, and every frame in the
                        // flush carries the same sessionTime.
                        sContext.eventListenerRegistrar.notifyMedia(
                                fsmContext.sessionTime,
                                sContext.channelId,
                                streamId,
                                audioStream.getFrame(),
                                1);
                    }
                }
            }

            // notify observer - recording stream end
            for (int streamId = 0; streamId < fsmContext.recorderAudioStreamVector.size(); streamId++) {
                // Sent after the flush loop, so listeners receive each stream's flushed frames
                // before its termination.
                sContext.eventListenerRegistrar.notifyTerminateStream(
                        fsmContext.sessionTime,
                        sContext.channelId, streamId);
            }
            
            // notify obs - call complete
            sContext.eventListenerRegistrar.notifyCallComplete(fsmContext.sessionTime,
                    sContext.channelId);
        }
        // Passes whether or not a call was started; without a started call, only the sequence,
        // clock and metadata are updated.
        return pass(ipcMsg);
    }

    public FsmTransition onThrowable(Throwable cause, SessionIpcMessage ipcMsg) {
        fsmLogger.error(sContext.sessionId + ": Unexpected", cause);
        return fail(ipcMsg);
    }
}
