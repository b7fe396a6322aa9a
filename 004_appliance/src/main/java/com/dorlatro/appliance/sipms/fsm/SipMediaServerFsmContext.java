/*
 * Holds the mutable state shared by the SIP Media Server FSM, its states and its event actions.
 * This includes the configuration, notice audit objects, session and registration agent maps, SIP
 * stack objects, IPC session-topic helpers, the RTP address allocator and the timer handles. All
 * fields are public with no synchronization of their own; SipMediaServerFsm's query methods read
 * them under its requestLock. Every field starts as null or zero until other code assigns it.
 */
package com.dorlatro.appliance.sipms.fsm;

import com.dorlatro.appliance.audit.log.IpcAuditEventLogger;
import com.dorlatro.appliance.audit.log.NoticeAuditEventBuilder;
import com.dorlatro.appliance.sipms.SipMediaServerConfiguration;
import com.dorlatro.appliance.sipms.rua.SipRegistrationUA;
import com.dorlatro.appliance.sipms.rua.SipRegistrationUAContext;
import com.dorlatro.appliance.sipms.sdp.SipSessionSdpHelper;
import com.dorlatro.appliance.sipms.sip.SipSessionSipHelper;
import com.dorlatro.appliance.sipms.sua.SipServiceUA;
import com.dorlatro.appliance.sipms.sua.SipServiceUAContext;
import com.dorlatro.audit.log.AuditLog;
import com.dorlatro.fsm.FsmContext;
import com.dorlatro.fsm.FsmTimer;
import com.dorlatro.ipc.IpcMessageSender;
import com.dorlatro.ipc.IpcMessageTracer;
import com.dorlatro.ipc.topic.session.SessionTopicSeqNoGenerator;
import com.dorlatro.protocol.rtp.nio.RtpSocketAddressAllocator;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;

import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;

/**
 * Shared state of the SIP Media Server FSM, used by its states and event actions.
 */
class SipMediaServerFsmContext extends FsmContext<SipMediaServerFsm> {

  // Application configuration
  public SipMediaServerConfiguration appConfig;

  // Notice audit events
  public NoticeAuditEventBuilder noticeBuilder;
  public IpcAuditEventLogger noticeLogger;
  public AuditLog noticeLog;

  // Session User Agents
  public int maxSessions;
  /**
   * Keyed by String; whether it is empty decides how ACTIVE handles shutdown, terminate and
   * licence expiry, and its size is the active session count.
   */
  public Map<String, SipServiceUA> suaMap;
  public SipServiceUAContext suaContext;

  // Registration User Agents
  public Map<String, SipRegistrationUA> ruaMap;
  public List<String> ruaIdList;
  public SipRegistrationUAContext ruaContext;
  public List<String> ruaIdRegisterList;

  // SIP Stack
  public SipStack sipStack;
  public SipProvider sipProvider;
  public SipListener sipListener;

  // Session topic helpers
  public IpcMessageTracer sessionTopicTracer;
  public IpcMessageSender sessionTopicSender;
  public SessionTopicSeqNoGenerator sessionTopicSeqNoGenerator;

  // Helpers for SIP and SDP messages
  public SipSessionSipHelper sipHelper;
  public SipSessionSdpHelper sdpHelper;

  // RTP address allocator
  public RtpSocketAddressAllocator rtpAddressAllocator;

  public InetSocketAddress rtspSocketAddress;

  // Timers used in the application
  public FsmTimer fsmTimer;
  /**
   * Standard ScheduledFuture handles for the periodic RTP, register and licence tasks; a handle
   * allows its scheduled task to be cancelled.
   */
  public ScheduledFuture<?> rtpEventFuture;
  public ScheduledFuture<?> registerEventFuture;
  public ScheduledFuture<?> licenseEventFuture;

  /**
   * Passes the owning FSM to FsmContext; SipMediaServerFsm calls this from a field initializer
   * with itself as the argument.
   */
  public SipMediaServerFsmContext(SipMediaServerFsm fsm) {

    super(fsm);
  }

}
