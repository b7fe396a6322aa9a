/*
 * Resets a session's bookkeeping from its announcement message. It opens a new session-level
 * sequence seeded with this message's sequence number, sets the clock to the message timestamp
 * with a zero gap, and stores the metadata parsed from the XML payload. An XML parse failure takes
 * the fail transition.
 */
package com.talnetix.dom.telephony.genv.ri;

import com.dorlatro.fsm.FsmPassFailAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.ipc.topic.session.SessionIpcMessage;
import com.dorlatro.metadata.xml.SessionMetaDataXmlUtility;

import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OnSessionAnnouncementAction extends FsmPassFailAction<SessionIpcMessage> {
    
    private static Logger fsmLogger = LoggerFactory.getLogger("com.talnetix.dom.telephony.genv.ri");

    private GenVSessionFsmContext fsmContext;
    private GenVSessionContext sContext;

    public OnSessionAnnouncementAction(GenVSessionFsmContext ctx, FsmTransition pass, FsmTransition fail) {
        super(pass, fail);
        fsmContext = ctx; 
        sContext = fsmContext.sContext;
    }

    /////////////////////////////////////////////////////////////////////
    // FsmPassFailAction
    /////////////////////////////////////////////////////////////////////    

    public FsmTransition execute(SessionIpcMessage ipcMsg)  {
        
        // No sequence check is made here; the start, update and end actions check against the
        // sequence opened now.
        sContext.sessionTopicSeqNoValidator.startSequence(sContext.sessionId);

        sContext.sessionTopicSeqNoValidator.setLastSeqNo(sContext.sessionId,
                ipcMsg.sequenceNumber);

        fsmContext.sessionTimeGap = 0;
        // Assigned outright, so unlike the other actions this can move the clock backwards.
        fsmContext.sessionTime = ipcMsg.timeStamp;
        
        try {
            // Replaces any stored metadata; the start, update and end actions merge into it.
            fsmContext.sessionMetaData = SessionMetaDataXmlUtility.fromXmlBytes(ipcMsg.messagePayload);
        } catch(JAXBException e) {
            fsmLogger.error(sContext.sessionId + ": Cannot extract session meta data", e);                    
            return fail(ipcMsg);
        }

        return pass(ipcMsg);
    }

    public FsmTransition onThrowable(Throwable cause, SessionIpcMessage ipcMsg) {
        fsmLogger.error(sContext.sessionId + ": Unexpected", cause);
        return fail(ipcMsg);
    }
}
