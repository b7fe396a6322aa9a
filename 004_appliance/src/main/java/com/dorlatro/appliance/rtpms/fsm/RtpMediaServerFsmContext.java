/*
 * Holds the mutable data shared by the machine, its states and their actions as public fields with
 * no accessors, so each of them reads and assigns the fields directly. The constructor only links
 * the owning machine; every other field starts null until something assigns it.
 */
package com.dorlatro.appliance.rtpms.fsm;

import com.dorlatro.appliance.audit.log.IpcAuditEventLogger;
import com.dorlatro.appliance.audit.log.NoticeAuditEventBuilder;
import com.dorlatro.appliance.rtpms.RtpMediaServerConfiguration;
import com.dorlatro.appliance.rtpms.sm.RtpSapReader;
import com.dorlatro.appliance.rtpms.sm.RtpSessionManager;
import com.dorlatro.audit.log.AuditLog;
import com.dorlatro.fsm.FsmContext;
import com.dorlatro.fsm.FsmTimer;
import com.dorlatro.ipc.IpcMessageSender;
import com.dorlatro.ipc.IpcMessageTracer;
import com.dorlatro.ipc.topic.session.SessionTopicSeqNoGenerator;
import com.dorlatro.util.TokenAllocator;

import java.util.List;
import java.util.concurrent.ScheduledFuture;

class RtpMediaServerFsmContext extends FsmContext<RtpMediaServerFsm> {
    public RtpMediaServerConfiguration appConfig;
    public NoticeAuditEventBuilder noticeBuilder;
    public IpcAuditEventLogger noticeLogger;
    public AuditLog noticeLog;
    public TokenAllocator sessionTokenAllocator;
    public List<RtpSapReader> rtpSapReaderList;
    public List<RtpSessionManager> rtpSessionManagerList;
    public IpcMessageTracer sessionTopicTracer;
    public IpcMessageSender sessionTopicSender;
    public SessionTopicSeqNoGenerator sessionTopicSeqNoGenerator;
    public FsmTimer fsmTimer;
    /**
     * Handles of the running timers. The schedule actions cancel and wait out any previous handle
     * before storing a new one, so rescheduling does not leave the old timer running beside it.
     */
    public ScheduledFuture<?> rtpEventFuture;
    public ScheduledFuture<?> quietEventFuture;
    public ScheduledFuture<?> licenseEventFuture;
    public RtpMediaServerFsmContext(RtpMediaServerFsm fsm) {
        super(fsm);
    }
}
