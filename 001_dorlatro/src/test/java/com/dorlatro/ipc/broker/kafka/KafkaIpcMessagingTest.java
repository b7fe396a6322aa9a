package com.dorlatro.ipc.broker.kafka;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dorlatro.ipc.BufferedIpcMessageSender;
import com.dorlatro.ipc.IpcException;
import com.dorlatro.ipc.IpcMessage;
import com.dorlatro.ipc.IpcMessageReceiver;
import com.dorlatro.ipc.IpcMessageReceiverFactory;
import com.dorlatro.ipc.IpcMessageSenderFactory;
import com.dorlatro.ipc.topic.session.AudioSegmentPayload;
import com.dorlatro.ipc.topic.session.MediaIpcMessage;
import com.dorlatro.ipc.topic.session.MediaIpcMessageType;
import com.dorlatro.ipc.topic.session.SessionIpcMessage;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import kafka.server.KafkaConfig;
import kafka.server.KafkaRaftServer;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.common.utils.Utils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * C6: IPC messaging by topic over a real Kafka broker (KRaft mode, in-process, on loopback).
 */
public class KafkaIpcMessagingTest {

	private static File logDir;
	private static KafkaRaftServer broker;
	private static String bootstrap;
	private static int brokerPort;

	private static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}

	@BeforeClass
	public static void startBroker() throws Exception {
		logDir = Files.createTempDirectory("c6-kafka").toFile();
		brokerPort = freePort();
		int controllerPort = freePort();
		bootstrap = "127.0.0.1:" + brokerPort;
		// format the log dir as a single-node KRaft cluster (what kafka-storage format does)
		try (FileWriter w = new FileWriter(new File(logDir, "meta.properties"))) {
			w.write("version=1\nnode.id=1\ncluster.id=" + Uuid.randomUuid() + "\n");
		}
		Properties p = new Properties();
		p.put("process.roles", "broker,controller");
		p.put("node.id", "1");
		p.put("controller.quorum.voters", "1@127.0.0.1:" + controllerPort);
		p.put("listeners", "PLAINTEXT://" + bootstrap + ",CONTROLLER://127.0.0.1:" + controllerPort);
		p.put("controller.listener.names", "CONTROLLER");
		p.put("listener.security.protocol.map", "PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT");
		p.put("log.dirs", logDir.getAbsolutePath());
		p.put("offsets.topic.replication.factor", "1");
		p.put("offsets.topic.num.partitions", "1");
		p.put("group.initial.rebalance.delay.ms", "0");
		p.put("auto.create.topics.enable", "false");
		broker = new KafkaRaftServer(KafkaConfig.fromProps(p), Time.SYSTEM);
		broker.startup();
		createTopic("c6-session");
	}

	@AfterClass
	public static void stopBroker() throws Exception {
		if (broker != null) {
			broker.shutdown();
			broker.awaitShutdown();
		}
		if (logDir != null) {
			Utils.delete(logDir);
		}
	}

	private static void createTopic(String topic) throws Exception {
		Properties p = new Properties();
		p.put("bootstrap.servers", bootstrap);
		try (Admin admin = Admin.create(p)) {
			admin.createTopics(Collections.singleton(new NewTopic(topic, 2, (short) 1))).all().get(30, TimeUnit.SECONDS);
		}
	}

	private static MediaIpcMessage segment(long seqNo) throws IOException {
		AudioSegmentPayload payload = new AudioSegmentPayload();
		payload.duration = 20;
		payload.samples = new byte[] { (byte) seqNo, 1, 2, 3 };
		MediaIpcMessage msg = new MediaIpcMessage();
		msg.messageType = MediaIpcMessageType.AUDIO_SEGMENT;
		msg.sequenceNumber = seqNo;
		msg.sessionId = "s1";
		msg.streamNumber = 1;
		msg.timeStamp = 1000 + 20 * seqNo;
		msg.messagePayload = payload.toByteArray();
		return msg;
	}

	// C6: a service's buffered session topic sender routes a session's messages through Kafka to the recorder's receiver, in order
	@Test(timeout = 90000)
	public void routedMessagesArriveInOrder() throws Exception {
		URI uri = URI.create("kafka://" + bootstrap);
		BufferedIpcMessageSender sender = new BufferedIpcMessageSender(
				new IpcMessageSenderFactory().getSender(uri, "c6-session", "rtpms-1"), "rtpms-1");
		IpcMessageReceiver receiver = new IpcMessageReceiverFactory().getReceiver(uri, "c6-session", "genv-1", "genv");
		sender.open();
		receiver.open();
		try {
			// the receiver only gets what is sent once it has joined its group: probe until it has
			SessionIpcMessage probe = new SessionIpcMessage();
			probe.sessionId = "probe";
			while (receiver.poll(200).isEmpty()) {
				sender.send(probe);
			}
			sender.openRoute("s1");
			for (long seqNo = 0; seqNo < 5; seqNo++) {
				sender.route(segment(seqNo), "s1");
			}
			sender.closeRoute("s1");
			List<MediaIpcMessage> received = new ArrayList<MediaIpcMessage>();
			long deadline = System.currentTimeMillis() + 30000;
			while (received.size() < 5 && System.currentTimeMillis() < deadline) {
				for (IpcMessage msg : receiver.poll(200)) {
					if (msg instanceof MediaIpcMessage) {
						received.add((MediaIpcMessage) msg);
					}
				}
			}
			assertEquals(5, received.size());
			for (int i = 0; i < 5; i++) {
				MediaIpcMessage msg = received.get(i);
				assertEquals(i, msg.sequenceNumber);
				AudioSegmentPayload payload = new AudioSegmentPayload();
				payload.fromByteArray(msg.messagePayload);
				assertArrayEquals(new byte[] { (byte) i, 1, 2, 3 }, payload.samples);
			}
		} finally {
			sender.close();
			receiver.close();
		}
	}

	// C6: a sender whose topic is missing at open() opens once the topic is there
	@Test(timeout = 60000)
	public void senderOpensAfterFailedOpen() throws Exception {
		Properties p = new Properties();
		p.put("bootstrap.servers", bootstrap);
		p.put("max.block.ms", "1500");
		KafkaIpcMessageSender sender = new KafkaIpcMessageSender(p, "c6-late");
		try {
			sender.open();
			fail("opened a sender on a missing topic");
		} catch (IpcException e) {
			// expected: no partitions for the topic
		}
		createTopic("c6-late");
		sender.open();
		try {
			assertEquals("c6-late", sender.send(new SessionIpcMessage()).get(30, TimeUnit.SECONDS).getTopic());
		} finally {
			sender.close();
		}
	}
}
