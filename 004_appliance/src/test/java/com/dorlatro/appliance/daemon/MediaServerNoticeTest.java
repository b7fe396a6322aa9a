package com.dorlatro.appliance.daemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorlatro.api.rmm.jmx.RtpMediaServerControlMXBean;
import com.dorlatro.api.rmm.jmx.RtpMediaServerRmmClient;
import com.dorlatro.api.rmm.jmx.VrpMediaServerControlMXBean;
import com.dorlatro.api.rmm.jmx.VrpMediaServerRmmClient;
import com.dorlatro.appliance.daemon.rtpms.RtpMediaServerDaemonContext;
import com.dorlatro.appliance.daemon.vrpms.VrpMediaServerDaemonContext;
import com.dorlatro.audit.AuditEvent;
import com.dorlatro.audit.xml.AuditEventXmlUtility;
import com.dorlatro.daemon.DaemonContext;
import com.dorlatro.ipc.IpcMessage;
import com.dorlatro.ipc.IpcMessageReceiver;
import com.dorlatro.ipc.IpcMessageReceiverFactory;
import com.dorlatro.ipc.topic.audit.AuditIpcMessage;
import com.dorlatro.jmx.JMXAgent;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.management.JMX;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Test;

/**
 * A8: the RTP and VRP media servers, started by their daemon contexts past the daemon's licence
 * check, publish their notices on the audit topic: down (from their start-up) and broken (their
 * own activation refuses the licence). The daemon contexts register the servers with JMX.
 */
public class MediaServerNoticeTest {

	private static final MBeanServer MBS = JMXAgent.getInstance().getMBeanServer();

	/** Starts a daemon context on its sample configuration over the embedded broker. */
	private static List<String> startAndCollectNotices(DaemonContext context, String name, ObjectName control) throws Exception {
		Path cfg = Files.createTempFile(name, ".properties");
		IpcMessageReceiver receiver = new IpcMessageReceiverFactory().getReceiver(URI.create("embedded:///"), "applianceAuditTopic", "test", "test");
		List<String> hids = new ArrayList<String>();
		try {
			Files.write(cfg, new String(Files.readAllBytes(Paths.get("etc/" + name + ".properties")))
					.replaceAll(name + ".ipc.uri=.*", name + ".ipc.uri=embedded:///").getBytes());
			receiver.open();
			assertTrue(context.init(cfg.toString()));
			context.startProcessing();
			assertTrue(MBS.isRegistered(control));
			long end = System.currentTimeMillis() + 10000;
			while (hids.size() < 2 && System.currentTimeMillis() < end) {
				for (IpcMessage m : receiver.poll(200)) {
					AuditEvent ae = AuditEventXmlUtility.fromXmlBytes(((AuditIpcMessage) m).messagePayload);
					assertEquals("Notice", ae.getActionSubject());
					hids.add(ae.getActionDataSet().get(0).getValue());
				}
			}
			return hids;
		} finally {
			receiver.close();
			Files.delete(cfg);
		}
	}

	// A8: down and broken notices of the RTP and VRP media servers on the audit topic
	@Test(timeout = 60000)
	public void testMediaServersPublishNotices() throws Exception {
		RtpMediaServerDaemonContext rtp = new RtpMediaServerDaemonContext();
		try {
			ObjectName control = RtpMediaServerRmmClient.getServiceControlObjectName();
			assertEquals(Arrays.asList("applicationDown", "applicationBroken"), startAndCollectNotices(rtp, "rtpms", control));
			RtpMediaServerControlMXBean rtpms = JMX.newMXBeanProxy(MBS, control, RtpMediaServerControlMXBean.class);
			assertTrue(rtpms.isActive());
			assertFalse(rtpms.isProcessing());
		} finally {
			rtp.stopProcessing();
			rtp.fini();
		}
		VrpMediaServerDaemonContext vrp = new VrpMediaServerDaemonContext();
		try {
			ObjectName control = VrpMediaServerRmmClient.getServiceControlObjectName();
			assertEquals(Arrays.asList("applicationDown", "applicationBroken"), startAndCollectNotices(vrp, "vrpms", control));
			VrpMediaServerControlMXBean vrpms = JMX.newMXBeanProxy(MBS, control, VrpMediaServerControlMXBean.class);
			assertTrue(vrpms.isActive());
			assertFalse(vrpms.isProcessing());
		} finally {
			vrp.stopProcessing();
			vrp.fini();
		}
		assertFalse(MBS.isRegistered(RtpMediaServerRmmClient.getServiceConfigurationObjectName()));
		assertFalse(MBS.isRegistered(VrpMediaServerRmmClient.getServiceControlObjectName()));
	}
}
