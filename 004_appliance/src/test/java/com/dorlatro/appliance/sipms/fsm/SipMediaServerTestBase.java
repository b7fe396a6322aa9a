package com.dorlatro.appliance.sipms.fsm;

import static org.junit.Assert.assertTrue;

import com.dorlatro.appliance.ipc.MediaIpcStreamContext;
import com.dorlatro.appliance.sipms.rua.SipRegistrationUA;
import com.dorlatro.appliance.sipms.rua.SipRegistrationUAContext;
import com.dorlatro.appliance.sipms.sdp.SipSessionSdpHelper;
import com.dorlatro.appliance.sipms.sip.SipSessionSipHelper;
import com.dorlatro.appliance.sipms.sua.SipServiceUA;
import com.dorlatro.appliance.sipms.sua.SipServiceUAContext;
import com.dorlatro.audit.log.AuditLog;
import com.dorlatro.fsm.FsmEvent;
import com.dorlatro.ipc.IpcMessage;
import com.dorlatro.ipc.IpcMessageReceiver;
import com.dorlatro.ipc.IpcMessageReceiverFactory;
import com.dorlatro.ipc.IpcMessageSenderFactory;
import com.dorlatro.ipc.topic.session.MediaIpcMessage;
import com.dorlatro.ipc.topic.session.MediaIpcMessageType;
import com.dorlatro.ipc.topic.session.SessionTopicSeqNoGenerator;
import com.dorlatro.protocol.rtp.nio.RtpSocketAddressAllocator;

import java.net.InetAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;

import org.junit.After;
import org.junit.Assume;

/**
 * What the SIP media server tests (A3) share: they start behind the licence check, with what
 * ActivateSipmsAction builds once the licence is valid (session topic sender, RTP allocator, SDP and
 * SIP helpers, SIP stack, SUA/RUA contexts), and hand the stack's events and the RTP/REGISTER timer
 * ticks to the ACTIVE state's actions.
 */
abstract class SipMediaServerTestBase {

	private static int stackNo = 0;

	protected String host;
	protected SipMediaServerFsmContext ctx;
	protected IpcMessageReceiver receiver;

	/** Skips the test without the test host; else sets the server up as active (2 licensed sessions). */
	protected void activate(String topic, int sipPort, int rtpPortBase) throws Exception {
		host = System.getProperty("test.host.address");
		Assume.assumeTrue("needs the test host (build-and-test.sh)", host != null && host.matches("[0-9.]+"));
		receiver = new IpcMessageReceiverFactory().getReceiver(URI.create("embedded:///"), topic, "test", "test");
		receiver.open();

		ctx = new SipMediaServerFsmContext(new SipMediaServerFsm(null));
		ctx.noticeLog = new AuditLog();
		ctx.maxSessions = 2;
		ctx.sessionTopicSeqNoGenerator = new SessionTopicSeqNoGenerator();
		ctx.sessionTopicSender = new IpcMessageSenderFactory().getSender(URI.create("embedded:///"), topic, "sipmsTest");
		ctx.sessionTopicSender.open();
		ctx.rtpAddressAllocator = new RtpSocketAddressAllocator(InetAddress.getByName(host), rtpPortBase, ctx.maxSessions * 2);
		MediaIpcStreamContext msContext = new MediaIpcStreamContext();
		msContext.sessionTopicSender = ctx.sessionTopicSender;
		msContext.sessionTopicSeqNoGenerator = ctx.sessionTopicSeqNoGenerator;
		ctx.sdpHelper = new SipSessionSdpHelper(ctx.rtpAddressAllocator, msContext);
		ctx.sipStack = newStack("SipMediaServer");
		ctx.sipProvider = ctx.sipStack.createSipProvider(ctx.sipStack.createListeningPoint(host, sipPort, ListeningPoint.UDP));
		ctx.sipListener = new ActiveStateListener();
		ctx.sipProvider.addSipListener(ctx.sipListener);
		ctx.sipStack.start();
		ctx.sipHelper = new SipSessionSipHelper(null, host, sipPort, ctx.sipProvider, false);
		ctx.suaMap = new Hashtable<String, SipServiceUA>(ctx.maxSessions);
		ctx.suaContext = new SipServiceUAContext();
		ctx.suaContext.sessionTopicSender = ctx.sessionTopicSender;
		ctx.suaContext.sessionTopicSeqNoGenerator = ctx.sessionTopicSeqNoGenerator;
		ctx.suaContext.sipHelper = ctx.sipHelper;
		ctx.suaContext.sdpHelper = ctx.sdpHelper;
		ctx.suaContext.rtpAddressAllocator = ctx.rtpAddressAllocator;
		ctx.ruaMap = new Hashtable<String, SipRegistrationUA>();
		ctx.ruaIdList = new LinkedList<String>();
		ctx.ruaContext = new SipRegistrationUAContext();
		ctx.ruaContext.sipHelper = ctx.sipHelper;
		ctx.ruaIdRegisterList = new LinkedList<String>();
	}

	/** Runs after the subclass's own tear-down (which stops its peer). */
	@After
	public void deactivate() {
		if (ctx != null) {
			new DeactivateSipmsAction(ctx).execute();
		}
		if (receiver != null) {
			receiver.close();
		}
	}

	protected static SipStack newStack(String name) throws Exception {
		Properties p = new Properties();
		p.setProperty("javax.sip.STACK_NAME", name + "-" + (++stackNo));
		p.setProperty("javax.sip.AUTOMATIC_DIALOG_SUPPORT", "ON");
		p.setProperty("gov.nist.javax.sip.PASS_INVITE_NON_2XX_ACK_TO_LISTENER", "false");
		p.setProperty("gov.nist.javax.sip.REENTRANT_LISTENER", "false");
		SipFactory f = SipFactory.getInstance();
		f.setPathName("gov.nist");
		return f.createSipStack(p);
	}

	/** The number of audio segments among the messages. */
	protected static long segments(List<IpcMessage> msgs) {
		return msgs.stream().filter(m -> m instanceof MediaIpcMessage
				&& ((MediaIpcMessage) m).messageType == MediaIpcMessageType.AUDIO_SEGMENT).count();
	}

	/** The SIP media server's ACTIVE state: the stack's events go to its actions, one at a time. */
	private class ActiveStateListener implements SipListener {
		private final OnSipRequestAction onRequest = new OnSipRequestAction(ctx, false);
		private final OnSipResponseAction onResponse = new OnSipResponseAction(ctx);
		private final OnSipTransactionTerminatedAction onTxEnd = new OnSipTransactionTerminatedAction(ctx);
		private final OnSipDialogTerminatedAction onDlgEnd = new OnSipDialogTerminatedAction(ctx);
		private final OnSipTimeoutAction onTimeout = new OnSipTimeoutAction(ctx);
		private final OnSipIOExceptionAction onIOException = new OnSipIOExceptionAction(ctx);

		public synchronized void processRequest(RequestEvent e) { onRequest.execute(e); }
		public synchronized void processResponse(ResponseEvent e) { onResponse.execute(e); }
		public synchronized void processTransactionTerminated(TransactionTerminatedEvent e) { onTxEnd.execute(e); }
		public synchronized void processDialogTerminated(DialogTerminatedEvent e) { onDlgEnd.execute(e); }
		public synchronized void processTimeout(TimeoutEvent e) { onTimeout.execute(e); }
		public synchronized void processIOException(IOExceptionEvent e) { onIOException.execute(e); }
	}

	/** The ACTIVE state's RTP or REGISTER timer event. */
	protected void tick(int eventId) {
		synchronized (ctx.sipListener) {
			if (eventId == SipMediaServerFsm.RTP_EVENT_ID) {
				new OnRtpEventAction(ctx).execute(new FsmEvent<Object>(eventId));
			} else {
				new OnRegisterEventAction(ctx).execute(new FsmEvent<Object>(eventId));
			}
		}
	}

	/** Runs the RTP timer until the SUA is done, and returns the session topic's messages. */
	protected List<IpcMessage> runUntilDone() throws Exception {
		List<IpcMessage> msgs = new ArrayList<IpcMessage>();
		long end = System.currentTimeMillis() + 10000;
		while (!ctx.suaMap.isEmpty() && System.currentTimeMillis() < end) {
			tick(SipMediaServerFsm.RTP_EVENT_ID);
			msgs.addAll(receiver.poll(100));
		}
		assertTrue("SIP session not done", ctx.suaMap.isEmpty());
		msgs.addAll(receiver.poll(300));
		return msgs;
	}
}
