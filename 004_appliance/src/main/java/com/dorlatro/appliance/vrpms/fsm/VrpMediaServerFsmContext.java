/*
 * Holds the state shared by the VRP media server machine and every action it runs, as public
 * fields that actions read and write directly. The constructor only passes the owning machine to
 * FsmContext. The machine's constructor fills in the configuration, notice builder and audit log,
 * and the other fields stay null until assigned. The three ScheduledFuture fields keep handles to
 * pending timer tasks so they can later be cancelled.
 */
package com.dorlatro.appliance.vrpms.fsm;

import com.dorlatro.appliance.audit.log.IpcAuditEventLogger;
import com.dorlatro.appliance.audit.log.NoticeAuditEventBuilder;
import com.dorlatro.appliance.vrpms.VrpMediaServerConfiguration;
import com.dorlatro.appliance.vrpms.sm.VrpSessionManager;
import com.dorlatro.audit.log.AuditLog;
import com.dorlatro.fsm.FsmContext;
import com.dorlatro.fsm.FsmTimer;
import com.dorlatro.ipc.IpcMessageSender;
import com.dorlatro.ipc.IpcMessageTracer;
import com.dorlatro.ipc.topic.session.SessionTopicSeqNoGenerator;
import com.dorlatro.protocol.rtp.nio.RtpPacketPipe;

import java.util.concurrent.ScheduledFuture;

public class VrpMediaServerFsmContext extends FsmContext<VrpMediaServerFsm> {

	public VrpMediaServerConfiguration appConfig;
	public NoticeAuditEventBuilder noticeBuilder;
	public IpcAuditEventLogger noticeLogger;
	public AuditLog noticeLog;
	public RtpPacketPipe rtpPacketPipe;
	public VrpSessionManager vrpSessionManager;
	public IpcMessageTracer sessionTopicTracer;
	public IpcMessageSender sessionTopicSender;
	public SessionTopicSeqNoGenerator sessionTopicSeqNoGenerator;
	public FsmTimer fsmTimer;
	public ScheduledFuture<?> nioEventFuture;
	public ScheduledFuture<?> quietEventFuture;
	public ScheduledFuture<?> licenseEventFuture;

	public VrpMediaServerFsmContext(VrpMediaServerFsm fsm) {
		super(fsm);
	}

}
