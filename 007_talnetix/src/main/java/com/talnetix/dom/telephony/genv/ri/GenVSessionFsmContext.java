/*
 * Mutable per-session data that GenVSessionFsm's states and actions share: session context and
 * metadata, timing values, a call-started flag, audio streams keyed by integer id, the streams
 * passed to the recorder, and data stream ids.
 */
package com.talnetix.dom.telephony.genv.ri;

import com.dorlatro.fsm.FsmContext;
import com.dorlatro.metadata.SessionMetaData;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class GenVSessionFsmContext extends FsmContext<GenVSessionFsm> {
    public GenVSessionContext sContext = null;
    public SessionMetaData sessionMetaData = null;
    public long sessionTime = 0;
    public long sessionTimeGap = 0;
    public boolean callStarted = false;
    public Map<Integer, GenVAudioStream> sessionAudioStreamMap = new Hashtable<Integer, GenVAudioStream>();
    public Vector<GenVAudioStream> recorderAudioStreamVector = new Vector<GenVAudioStream>();
    public List<Integer> dataStreamList = new LinkedList<Integer>();

    public GenVSessionFsmContext(GenVSessionFsm fsm) {
        super(fsm);
    }
}
