package com.dorlatro.appliance.vrpms.sm;

import com.dorlatro.api.rmm.jmx.RadioAddressSchemeType;
import com.dorlatro.ipc.IpcMessageSender;
import com.dorlatro.ipc.topic.session.SessionTopicSeqNoGenerator;
import com.dorlatro.protocol.mpt.Mpt1343NumberFactory;
import com.dorlatro.protocol.vrp.AnnNumberFactory;
import com.dorlatro.protocol.vrp.DmrNumberFactory;

/**
 * Settings and collaborators shared by VrpSession. Its fields are read each time they are used.
 */
public class VrpSessionContext
{
    /**
     * Zero or less means no limit. Otherwise, a new stream at the limit first ends the quietest
     * one.
     */
    public int                         maxStreams;                 // The maximum number of simultaneous audio streams for a session
    /**
     * Schemes without a case in getSessionMetaData get hex addresses.
     */
    public RadioAddressSchemeType      addressType;                // The address scheme for all participants 
    public Mpt1343NumberFactory        mpt1343NumberFactory;       // The MPT 1343 number factory for resolving calling or called parties 
    public AnnNumberFactory            annNumberFactory;           // The custom ANN number factory for resolving calling or called parties 
    public DmrNumberFactory            dmrNumberFactory;           // The custom DMR number factory for resolving calling or called parties 
    public IpcMessageSender            sessionTopicSender;         // The session IPC message topic message sender
    public SessionTopicSeqNoGenerator  sessionTopicSeqNoGenerator; // The session IPC topic sequence number generator
}
