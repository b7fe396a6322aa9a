package com.dorlatro.ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorlatro.ipc.topic.audit.AuditIpcMessage;
import com.dorlatro.ipc.topic.audit.AuditTopicIpcMessageListenerAdapter;
import com.dorlatro.ipc.topic.session.SessionIpcMessage;
import com.dorlatro.ipc.topic.session.SessionIpcMessageType;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * C6: IPC messaging by topic over the embedded (in-process) broker.
 */
public class EmbeddedIpcMessagingTest {

	private static final URI EMBEDDED = URI.create("embedded:///");

	private static SessionIpcMessage sessionMsg(SessionIpcMessageType type, long seqNo) {
		SessionIpcMessage msg = new SessionIpcMessage();
		msg.messageType = type;
		msg.sequenceNumber = seqNo;
		msg.sessionId = "s1";
		return msg;
	}

	// C6: every receiver of a topic gets, in order, what is sent to the topic after it opened; other topics stay apart
	@Test
	public void topicReceiversGetMessagesSentAfterTheyOpened() throws Exception {
		IpcMessageSender sender = new IpcMessageSenderFactory().getSender(EMBEDDED, "c6.session", "rtpms");
		IpcMessageReceiver early = new IpcMessageReceiverFactory().getReceiver(EMBEDDED, "c6.session", "genv1", "genv");
		IpcMessageReceiver late = new IpcMessageReceiverFactory().getReceiver(EMBEDDED, "c6.session", "genv2", "genv");
		IpcMessageReceiver other = new IpcMessageReceiverFactory().getReceiver(EMBEDDED, "c6.other", "genv3", "genv");
		sender.open();
		early.open();
		other.open();
		try {
			sender.openRoute("s1");
			sender.route(sessionMsg(SessionIpcMessageType.ANNOUNCEMENT, 0), "s1");
			late.open();
			sender.route(sessionMsg(SessionIpcMessageType.START, 1), "s1");
			sender.route(sessionMsg(SessionIpcMessageType.END, 2), "s1");
			sender.closeRoute("s1");

			List<IpcMessage> earlyMsgs = early.poll(1000);
			assertEquals(3, earlyMsgs.size());
			for (int i = 0; i < 3; i++) {
				assertEquals(i, ((SessionIpcMessage) earlyMsgs.get(i)).sequenceNumber);
			}
			List<IpcMessage> lateMsgs = late.poll(1000);
			assertEquals(2, lateMsgs.size());
			assertEquals(SessionIpcMessageType.START, ((SessionIpcMessage) lateMsgs.get(0)).messageType);
			assertTrue(other.poll(50).isEmpty());
			assertTrue(early.poll(50).isEmpty());
		} finally {
			sender.close();
			early.close();
			late.close();
			other.close();
		}
	}

	// C6: the audit topic as the services use it: a buffered sender publishes, a receiver timer dispatches to a listener
	@Test
	public void bufferedSenderToTimerDispatchedListener() throws Exception {
		final List<AuditIpcMessage> received = new CopyOnWriteArrayList<AuditIpcMessage>();
		IpcMessageReceiver receiver = new IpcMessageReceiverFactory().getReceiver(EMBEDDED, "c6.audit", "aric", "aric");
		receiver.open();
		IpcMessageReceiverTimer timer = new IpcMessageReceiverTimer();
		ScheduledFuture<?> dispatcherFuture = timer.scheduleWithFixedDelay(new IpcMessageDispatcher(receiver,
				new AuditTopicIpcMessageListenerAdapter() {
					@Override
					public void processIpcMessage(AuditIpcMessage ipcMsg) {
						received.add(ipcMsg);
					}
				}, 20), 0, 10, TimeUnit.MILLISECONDS);
		BufferedIpcMessageSender sender = new BufferedIpcMessageSender(
				new IpcMessageSenderFactory().getSender(EMBEDDED, "c6.audit", "rtpms"), "rtpms");
		sender.setIpcMessageTracer(new IpcMessageTracer(true));
		sender.open();
		try {
			List<String> sources = new ArrayList<String>();
			for (int i = 0; i < 5; i++) {
				AuditIpcMessage msg = new AuditIpcMessage();
				msg.sourceId = "src" + i;
				msg.timeStamp = i;
				msg.messagePayload = ("<auditEvent n=\"" + i + "\"/>").getBytes("UTF-8");
				assertEquals(i, sender.send(msg).get().getOffset());
				sources.add(msg.sourceId);
			}
			// a message of another kind on the audit topic is skipped by the audit listener
			sender.send(sessionMsg(SessionIpcMessageType.END, 9));
			sender.flush();
			long deadline = System.currentTimeMillis() + 5000;
			while (received.size() < 5 && System.currentTimeMillis() < deadline) {
				Thread.sleep(10);
			}
			Thread.sleep(50);
			List<String> receivedSources = new ArrayList<String>();
			for (AuditIpcMessage msg : received) {
				receivedSources.add(msg.sourceId);
			}
			assertEquals(sources, receivedSources);
		} finally {
			dispatcherFuture.cancel(false);
			timer.shutdown();
			sender.close();
			receiver.close();
		}
	}
}
