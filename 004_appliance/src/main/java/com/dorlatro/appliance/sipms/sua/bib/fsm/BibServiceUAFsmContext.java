package com.dorlatro.appliance.sipms.sua.bib.fsm;

import com.dorlatro.appliance.sipms.sua.SipServiceUAContext;
import com.dorlatro.appliance.sipms.sua.bib.uas.BibSipUAS;
import com.dorlatro.fsm.FsmContext;
import com.dorlatro.ipc.topic.session.MediaIpcMessageSequencer;
import com.dorlatro.metadata.SessionMetaData;

import java.util.Map;

/**
 * The context object for the BiB Service UA FSM.
 * The context contains all of the variables used by
 * the FSM.
 */
public class BibServiceUAFsmContext extends FsmContext<BibServiceUAFsm> {

    /**
     * uasMap is keyed by call id. sessionMetaData is null when the INVITE carried no participant
     * addresses.
     */
    public SipServiceUAContext suaContext;
    public Map<String, BibSipUAS> uasMap;

    public SessionMetaData sessionMetaData;

    public String sessionId;
    /**
     * This is the id for the next started stream. It starts at 2 and is incremented once per
     * started stream.
     */
    public int nextStreamId;
    public long sessionStartTime;
    public long sessionEndTime;

    public MediaIpcMessageSequencer mediaMessageSequencer;

    public BibServiceUAFsmContext(BibServiceUAFsm fsm) {
        super(fsm);
    }
}
