/*
 * Holds the mutable resources shared by the state machine and all its actions as public fields
 * with no locking of their own. The constructor of RtspMediaServerFsm sets the config, notice
 * builder and notice log, and the remaining fields are filled in by other code.
 */
package com.dorlatro.appliance.rtspms.fsm;

import com.dorlatro.appliance.audit.log.IpcAuditEventLogger;
import com.dorlatro.appliance.audit.log.NoticeAuditEventBuilder;
import com.dorlatro.appliance.rtspms.RtspMediaServerConfiguration;
import com.dorlatro.appliance.rtspms.sdp.RtspSessionSdpHelper;
import com.dorlatro.appliance.rtspms.sm.RtspRecordingSessionPool;
import com.dorlatro.audit.log.AuditLog;
import com.dorlatro.fsm.FsmActivityExecutor;
import com.dorlatro.fsm.FsmContext;
import com.dorlatro.fsm.FsmTimer;
import com.dorlatro.ipc.IpcMessageSender;
import com.dorlatro.ipc.IpcMessageTracer;
import com.dorlatro.ipc.topic.session.SessionTopicSeqNoGenerator;
import com.dorlatro.stream.rtsp.RtspStack;
import com.dorlatro.stream.rtsp.nio.RtspServerTcpSocket;

import java.util.concurrent.ScheduledFuture;

class RtspMediaServerFsmContext extends FsmContext<RtspMediaServerFsm> {
	public RtspMediaServerFsmContext(RtspMediaServerFsm fsm) {
		super(fsm);
	}

	public RtspMediaServerConfiguration appConfig;

	public NoticeAuditEventBuilder noticeBuilder;

	public IpcAuditEventLogger noticeLogger;

	public AuditLog noticeLog;

	public RtspSessionSdpHelper sdpHelper;

	public RtspStack rtspStack;

	public RtspServerTcpSocket rtspTcpSocket;

	public RtspRecordingSessionPool rtspSessionPool;

	public IpcMessageTracer sessionTopicTracer;

	public IpcMessageSender sessionTopicSender;

	public SessionTopicSeqNoGenerator sessionTopicSeqNoGenerator;

	/**
	 * The schedule actions use this timer to dispatch periodic events back into the state machine.
	 */
	public FsmTimer fsmTimer;

	/**
	 * These futures hold the live periodic timers; a schedule action cancels a non-null one before
	 * replacing it.
	 */
	public ScheduledFuture<?> idleRtspSessionsFuture;

	public ScheduledFuture<?> rtpEventFuture;

	public ScheduledFuture<?> licenseEventFuture;

	public FsmActivityExecutor fsmActivityExecutor;

}
