package com.dorlatro.appliance.aric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorlatro.api.rmm.jmx.AuditIpcConnectorControlMXBean;
import com.dorlatro.api.rmm.jmx.AuditIpcConnectorRmmClient;
import com.dorlatro.appliance.ardb.AuditDB;
import com.dorlatro.appliance.daemon.aric.AuditIpcConnectorDaemonContext;
import com.dorlatro.audit.AuditEvent;
import com.dorlatro.audit.AuditEventCategory;
import com.dorlatro.audit.AuditEventPersistenceService;
import com.dorlatro.audit.AuditEventPriority;
import com.dorlatro.audit.xml.AuditEventXmlUtility;
import com.dorlatro.ipc.IpcMessageSender;
import com.dorlatro.ipc.IpcMessageSenderFactory;
import com.dorlatro.ipc.topic.audit.AuditIpcMessage;
import com.dorlatro.jmx.JMXAgent;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Stream;

import javax.management.JMX;
import javax.persistence.EntityManager;

import org.junit.Test;

public class AuditIpcConnectorTest {

	private static AuditIpcMessage newMessage(String subject) throws Exception {
		AuditEvent ae = new AuditEvent();
		ae.setEventDateTime(new Date());
		ae.setEventCategory(AuditEventCategory.INFO);
		ae.setEventPriority(AuditEventPriority.LOW);
		ae.setEventSource("test");
		ae.setEventActor("test");
		ae.setEventAction("Post");
		ae.setActionSubject(subject);
		AuditIpcMessage msg = new AuditIpcMessage();
		msg.sourceId = "test";
		msg.timeStamp = System.currentTimeMillis();
		msg.messagePayload = AuditEventXmlUtility.toXmlBytes(ae);
		return msg;
	}

	/** @return the subjects of the events the test sent that are in the DB */
	private static List<String> getTestSubjects(String dbUri) throws Exception {
		AuditDB db = new AuditDB();
		try {
			db.open(dbUri, "sa", "sa");
			EntityManager em = db.createEntityManager(true);
			List<String> subjects = new ArrayList<>();
			for (AuditEvent ae : new AuditEventPersistenceService(em).getFifo(1, 100).getPageItems()) {
				if ("test".equals(ae.getEventSource())) {
					subjects.add(ae.getActionSubject());
				}
			}
			em.close();
			return subjects;
		} finally {
			db.close();
		}
	}

	// A5: audit messages on the audit topic are stored in the audit DB, a repeated one once
	@Test(timeout = 60000)
	public void testAuditMessagesAreStoredOnce() throws Exception {
		Path dir = Files.createTempDirectory("aric");
		String dbUri = "jdbc:h2:" + dir.toAbsolutePath() + "/AuditDB";
		Path cfg = dir.resolve("aric.properties");
		// the sample configuration, on the embedded broker and a temp DB
		Files.write(cfg, new String(Files.readAllBytes(Paths.get("etc/aric.properties")))
				.replaceAll("aric.ipc.uri=.*", "aric.ipc.uri=embedded:///")
				.replaceAll("aric.db.uri=.*", "aric.db.uri=" + dbUri).getBytes());

		// the daemon's context, past the daemon's licence check (aric has none of its own)
		AuditIpcConnectorDaemonContext context = new AuditIpcConnectorDaemonContext();
		assertTrue(context.init(cfg.toString()));
		context.startProcessing();
		IpcMessageSender sender = new IpcMessageSenderFactory().getSender(URI.create("embedded:///"), "applianceAuditTopic", "test");
		try {
			AuditIpcConnectorControlMXBean control = JMX.newMXBeanProxy(JMXAgent.getInstance().getMBeanServer(),
					AuditIpcConnectorRmmClient.getServiceControlObjectName(), AuditIpcConnectorControlMXBean.class);
			assertTrue(control.isProcessing());

			sender.open();
			AuditIpcMessage first = newMessage("first");
			sender.send(first);
			sender.send(first); // repeated
			sender.send(newMessage("second"));
			List<String> subjects = getTestSubjects(dbUri);
			while (!subjects.contains("second")) {
				Thread.sleep(200);
				subjects = getTestSubjects(dbUri);
			}
			List<String> expected = new ArrayList<>();
			expected.add("first");
			expected.add("second");
			assertEquals(expected, subjects);
		} finally {
			sender.close();
			context.stopProcessing();
			context.fini();
			try (Stream<Path> s = Files.walk(dir)) {
				s.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
	}
}
