/*
 * Holds the shared collaborators of the RTSP recording server in public fields. The server factory
 * reads rtspStack from it, and the session manager factory hands the whole context unchanged to
 * every RtspRecordingSessionManager it creates.
 */
package com.dorlatro.appliance.rtspms.rtsp;

import com.dorlatro.appliance.rtspms.sdp.RtspSessionSdpHelper;
import com.dorlatro.appliance.rtspms.sm.RtspRecordingSessionPool;
import com.dorlatro.fsm.FsmActivityExecutor;
import com.dorlatro.fsm.FsmTimer;
import com.dorlatro.ipc.IpcMessageSender;
import com.dorlatro.ipc.topic.session.SessionTopicSeqNoGenerator;
import com.dorlatro.stream.rtsp.RtspInterleavedChannelAllocator;
import com.dorlatro.stream.rtsp.RtspStack;

public class RtspRecordingServerContext {
	public RtspStack rtspStack;
	public RtspRecordingSessionPool rtspSessionPool;
	public RtspInterleavedChannelAllocator rtspInterleavedChannelAllocator;
	public RtspSessionSdpHelper sdpHelper;
	public IpcMessageSender sessionTopicSender;
	public SessionTopicSeqNoGenerator sessionTopicSeqNoGenerator;
	public FsmTimer fsmTimer;
	public FsmActivityExecutor fsmActivityExecutor;
}
