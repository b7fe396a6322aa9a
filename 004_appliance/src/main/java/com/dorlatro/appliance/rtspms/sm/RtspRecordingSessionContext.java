/*
 * A plain holder of public fields that the session manager fills before asking the pool for a new
 * recording session; the pool receives it along with the remote address, control URI and session
 * type.
 */
package com.dorlatro.appliance.rtspms.sm;

import com.dorlatro.appliance.rtspms.sdp.RtspSessionSdpHelper;
import com.dorlatro.fsm.FsmActivityExecutor;
import com.dorlatro.fsm.FsmTimer;
import com.dorlatro.ipc.IpcMessageSender;
import com.dorlatro.ipc.topic.session.SessionTopicSeqNoGenerator;
import com.dorlatro.stream.rtsp.RtspInterleavedChannelAllocator;
import com.dorlatro.stream.rtsp.server.RtspServerSessionHelper;

import javax.sdp.SessionDescription;

/**
 * Resources handed to a recording session when it is obtained from the session pool.
 */
public class RtspRecordingSessionContext
{
   public String aggregateControlUri;

   /**
    * Left null when a session is created from a SET_PARAMETER without a session id, and fsmTimer
    * and fsmActivityExecutor are also left unset there.
    */
   public SessionDescription mediaSd;
   
   public RtspSessionSdpHelper sdpHelper;

   public RtspServerSessionHelper rtspSessionHelper;

   public RtspInterleavedChannelAllocator rtspInterleavedChannelAllocator;
   
   public IpcMessageSender sessionTopicSender;
   
   public SessionTopicSeqNoGenerator sessionTopicSeqNoGenerator;
   
   public FsmTimer fsmTimer;
   
   public FsmActivityExecutor fsmActivityExecutor;
}
