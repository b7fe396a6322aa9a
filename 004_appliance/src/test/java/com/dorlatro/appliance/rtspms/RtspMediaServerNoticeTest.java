package com.dorlatro.appliance.rtspms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dorlatro.audit.AuditEvent;
import com.dorlatro.audit.xml.AuditEventXmlUtility;
import com.dorlatro.ipc.IpcMessage;
import com.dorlatro.ipc.IpcMessageReceiver;
import com.dorlatro.ipc.IpcMessageReceiverFactory;
import com.dorlatro.ipc.topic.audit.AuditIpcMessage;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * A8: the RTSP media server publishes its notices on the audit topic. Started from its sample
 * configuration on the embedded broker, with no activation licence (the check stays in force), it
 * publishes the down notice of its start-up state and then reports itself broken.
 */
public class RtspMediaServerNoticeTest {

	private static List<String> noticeHids(List<IpcMessage> msgs) throws Exception {
		List<String> hids = new ArrayList<String>();
		for (IpcMessage m : msgs) {
			AuditEvent ae = AuditEventXmlUtility.fromXmlBytes(((AuditIpcMessage) m).messagePayload);
			hids.add(ae.getActionDataSet().get(0).getValue());
		}
		return hids;
	}

	// A8: down (start-up) and broken (licence refused) notices reach the audit topic in order
	@Test(timeout = 30000)
	public void noticesOnTheAuditTopic() throws Exception {
		File cfg = File.createTempFile("rtspms", ".properties");
		String sample = new String(Files.readAllBytes(new File("etc/rtspms.properties").toPath()), "UTF-8");
		Files.write(cfg.toPath(), sample.replace("kafka://127.0.0.1:2191", "embedded:///")
				.replace("=applianceAuditTopic", "=rtspmsTestAuditTopic").getBytes("UTF-8"));
		IpcMessageReceiver receiver = new IpcMessageReceiverFactory().getReceiver(
				URI.create("embedded:///"), "rtspmsTestAuditTopic", "test", "test");
		receiver.open();
		try {
			RtspMediaServer server = new RtspMediaServer(
					new RtspMediaServerConfiguration(new RtspMediaServerProperties(cfg.getPath())));
			server.start();
			assertFalse("activated without a licence", server.isProcessing());
			List<IpcMessage> msgs = new ArrayList<IpcMessage>();
			for (int i = 0; i < 30 && msgs.size() < 2; i++) {
				msgs.addAll(receiver.poll(100));
			}
			server.terminate();
			assertFalse(server.isActive());
			assertEquals(Arrays.asList("applicationDown", "applicationBroken"), noticeHids(msgs));
		} finally {
			receiver.close();
			cfg.delete();
		}
	}
}
