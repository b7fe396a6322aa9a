package com.dorlatro.appliance.sipms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorlatro.api.rmm.jmx.SipMediaServerControlMXBean;
import com.dorlatro.api.rmm.jmx.SipMediaServerRmmClient;
import com.dorlatro.appliance.daemon.sipms.SipMediaServerDaemonContext;
import com.dorlatro.audit.AuditEvent;
import com.dorlatro.audit.xml.AuditEventXmlUtility;
import com.dorlatro.ipc.IpcMessage;
import com.dorlatro.ipc.IpcMessageReceiver;
import com.dorlatro.ipc.IpcMessageReceiverFactory;
import com.dorlatro.ipc.topic.audit.AuditIpcMessage;
import com.dorlatro.jmx.JMXAgent;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.management.JMX;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Test;

/**
 * A8: the SIP media server publishes its notices on the audit topic. Started by its daemon context
 * from the sample configuration on the embedded broker, with no activation licence (the check stays
 * in force), it publishes the down notice of its start-up state and then reports itself broken.
 * The daemon context registers it with JMX where the RMM client looks for it.
 */
public class SipMediaServerNoticeTest {

	// A8: down (start-up) and broken (licence refused) notices reach the audit topic in order
	@Test(timeout = 30000)
	public void noticesOnTheAuditTopic() throws Exception {
		File cfg = File.createTempFile("sipms", ".properties");
		String sample = new String(Files.readAllBytes(new File("etc/sipms.properties").toPath()), "UTF-8");
		Files.write(cfg.toPath(), sample.replace("kafka://127.0.0.1:2191", "embedded:///")
				.replace("=applianceAuditTopic", "=sipmsTestAuditTopic").getBytes("UTF-8"));
		IpcMessageReceiver receiver = new IpcMessageReceiverFactory().getReceiver(
				URI.create("embedded:///"), "sipmsTestAuditTopic", "test", "test");
		receiver.open();
		SipMediaServerDaemonContext daemon = new SipMediaServerDaemonContext();
		MBeanServer mbs = JMXAgent.getInstance().getMBeanServer();
		ObjectName control = SipMediaServerRmmClient.getServiceControlObjectName();
		try {
			assertTrue(daemon.init(cfg.getPath()));
			daemon.startProcessing();
			assertTrue(mbs.isRegistered(control));
			SipMediaServerControlMXBean sipms = JMX.newMXBeanProxy(mbs, control, SipMediaServerControlMXBean.class);
			assertFalse("activated without a licence", sipms.isProcessing());
			List<String> hids = new ArrayList<String>();
			for (int i = 0; i < 30 && hids.size() < 2; i++) {
				for (IpcMessage m : receiver.poll(100)) {
					AuditEvent ae = AuditEventXmlUtility.fromXmlBytes(((AuditIpcMessage) m).messagePayload);
					assertEquals("Notice", ae.getActionSubject());
					hids.add(ae.getActionDataSet().get(0).getValue());
				}
			}
			assertEquals(Arrays.asList("applicationDown", "applicationBroken"), hids);
			assertTrue(sipms.isActive());
			assertEquals(0, sipms.getLicensedSessionCount());
		} finally {
			daemon.stopProcessing();
			daemon.fini();
			receiver.close();
			cfg.delete();
		}
		assertFalse(mbs.isRegistered(control));
	}
}
