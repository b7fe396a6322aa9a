/*
 * Begins the call for a session and reports its first details to the listener registrar. After a
 * session-level sequence check, execute records the sequence number, advances the clock and merges
 * any non-empty XML payload into the stored metadata. It then reports a new call and sets
 * callStarted, which OnSessionEndAction reads. It also reports each call-type flag that is set.
 * Last, it builds caller and callee strings, plus a call type from 1 to 4, from the participants,
 * using the signalling ID map and internal dial plan from EmbeddedDB.
 */
package com.talnetix.dom.telephony.genv.ri;

import com.talnetix.base.settings.InternalDialPlan;
import com.talnetix.base.settings.SignallingIDMap;
import com.talnetix.base.settings.db.EmbeddedDB;
import com.dorlatro.fsm.FsmPassFailAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.ipc.topic.session.SessionIpcMessage;
import com.dorlatro.metadata.Participant;
import com.dorlatro.metadata.SessionMetaData;
import com.dorlatro.metadata.SessionMetaDataUtility;
import com.dorlatro.metadata.xml.SessionMetaDataXmlUtility;

import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OnSessionStartAction extends FsmPassFailAction<SessionIpcMessage> {
    
    private static Logger fsmLogger = LoggerFactory.getLogger("com.talnetix.dom.telephony.genv.ri");

    private GenVSessionFsmContext fsmContext;
    private GenVSessionContext sContext;

    public OnSessionStartAction(GenVSessionFsmContext ctx,
            FsmTransition pass,
            FsmTransition fail) {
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
            long seqNoGap = sContext.sessionTopicSeqNoValidator.getSeqNoGap(sContext.sessionId,
                    ipcMsg.sequenceNumber);
            // Returns before setLastSeqNo, so a stale or duplicate start neither moves the
            // sequence nor starts a call.
            if (seqNoGap < 1) {
                fsmLogger.warn(sContext.sessionId + ": Stale/duplicate IPC message:\n" +ipcMsg.toString());
                return pass(ipcMsg);
            }
            // An early message is still accepted, and its sequence number becomes the last
            // recorded one.
            fsmLogger.warn(sContext.sessionId + ": Early IPC message:\n" +ipcMsg.toString());
        }

        // set the last seq number received
        sContext.sessionTopicSeqNoValidator.setLastSeqNo(sContext.sessionId,
                ipcMsg.sequenceNumber);

        if (ipcMsg.timeStamp > fsmContext.sessionTime) {
            fsmContext.sessionTimeGap = ipcMsg.timeStamp - fsmContext. sessionTime;
            fsmContext.sessionTime = ipcMsg.timeStamp;
        }
        
        // A null or empty payload skips the merge and keeps the metadata already stored; only a
        // payload that fails to parse takes the fail transition.
        if (null != ipcMsg.messagePayload && ipcMsg.messagePayload.length > 0) {
            try {
                // extract and merge session meta data
                SessionMetaData smd = SessionMetaDataXmlUtility.fromXmlBytes(ipcMsg.messagePayload);
                fsmContext.sessionMetaData = SessionMetaDataUtility.mergeSessionMetaData(
                        fsmContext.sessionMetaData, smd);
            } catch(JAXBException e) {
                fsmLogger.error(sContext.sessionId + ": Cannot extract session meta data", e);                    
                return fail(ipcMsg);
            }
        }

        // notify observer - call start
        sContext.eventListenerRegistrar.notifyNewCall(fsmContext.sessionTime,
                sContext.channelId);
        // Set after notifyNewCall; OnSessionEndAction reads it to decide whether to flush audio
        // and report call completion.
        fsmContext.callStarted = true;
        
        // notify observer - call type
        if (null != fsmContext.sessionMetaData.getMulticast() && fsmContext.sessionMetaData.getMulticast()) {
            // Each flag is checked on its own and a null flag counts as unset, so a session marked
            // both multicast and emergency produces two call-type notifications.
            sContext.eventListenerRegistrar.notifyCallType(
                    fsmContext.sessionTime,
                    sContext.channelId, 
                    (short) 1003);
        }
        
        if (null != fsmContext.sessionMetaData.getBroadcast() && fsmContext.sessionMetaData.getBroadcast()) {
            sContext.eventListenerRegistrar.notifyCallType(
                    fsmContext.sessionTime,
                    sContext.channelId, 
                    (short) 1002);
        }
        
        if (null != fsmContext.sessionMetaData.getEmergency() && fsmContext.sessionMetaData.getEmergency()) {
            sContext.eventListenerRegistrar.notifyCallType(
                    fsmContext.sessionTime,
                    sContext.channelId, 
                    (short) 1001);
        }
        
        // notify observer - call info
        SignallingIDMap idMap = EmbeddedDB.getInstance().getSignallingIDMap();
        InternalDialPlan dialPlan = EmbeddedDB.getInstance().getInternalDialPlan();
        
        String rawFromCli = "";
        String rawToCli = "";
        String mapFromCli = "";
        String mapToCli = "";
        
        // Starts at 1 and is raised only by participants whose mapped ID the dial plan reports as
        // internal.
        int callType = 1;
        
        if (null != fsmContext.sessionMetaData.getParticipants()) {
            
            for (Participant p : fsmContext.sessionMetaData.getParticipants()) {
                String rawVal = p.getAddress();
                // The raw value comes from the address and the mapped value from the display name,
                // so the two strings can differ for the same participant.
                String mapVal = idMap.getMappedSignallingID(p.getDisplayName());
                // A null originator flag puts the participant on the recipient side.
                boolean isFrom = (p.getOriginator() == null) ? false : p.getOriginator();
                
                if (isFrom) {
                    // Several participants on one side are joined with semicolons: addresses a
                    // then b give "a;b", and the mapped string is built in the same order.
                    if ("".compareTo(rawFromCli) == 0) {
                        rawFromCli = rawVal;
                        mapFromCli = mapVal;
                    } else {
                        rawFromCli += ";" + rawVal;
                        mapFromCli += ";" + mapVal;
                    }
                    // internal originator: 1 becomes 3, 2 (internal recipient seen) becomes 4
                    if (dialPlan.isInternal(mapVal)) {
                        // Trace: an external originator leaves 1, an internal recipient then gives
                        // 2, and a later internal originator gives 4. Once the value is 4, no
                        // branch changes it.
                        if (callType == 1) {
                            callType = 3;
                        } else if (callType == 2) {
                            callType = 4;
                        }
                    }
                } else {
                    if ("".compareTo(rawToCli) == 0) {
                        rawToCli = rawVal;
                        mapToCli = mapVal;
                    } else {
                        rawToCli += ";" + rawVal;
                        mapToCli += ";" + mapVal;
                    }
                    // internal recipient: 1 becomes 2, 3 (internal originator seen) becomes 4
                    if (dialPlan.isInternal(mapVal)) {
                        if (callType == 1) {
                            callType = 2;
                        } else if (callType == 3) {
                            callType = 4;
                        }
                    }
                }
            }

        }
        // Sent even when there are no participants; in that case all four strings are empty and
        // the type is 1.
        sContext.eventListenerRegistrar.notifyCLI(fsmContext.sessionTime,
                sContext.channelId, rawFromCli, rawToCli, mapFromCli, mapToCli, callType);
        
        return pass(ipcMsg);
    }

    public FsmTransition onThrowable(Throwable cause, SessionIpcMessage ipcMsg) {
        fsmLogger.error(sContext.sessionId + ": Unexpected", cause);
        return fail(ipcMsg);
    }
}
