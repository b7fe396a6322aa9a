package com.dorlatro.appliance.daemon.arhk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorlatro.api.rmm.jmx.AuditHouseKeeperControlMXBean;
import com.dorlatro.api.rmm.jmx.AuditHouseKeeperRmmClient;
import com.dorlatro.daemon.DaemonController;
import com.dorlatro.daemon.ProcrunDaemon;
import com.dorlatro.db.DBOccupancy;
import com.dorlatro.fsm.Fsm;
import com.dorlatro.fsm.FsmEvent;
import com.dorlatro.jmx.JMXAgent;

import java.io.File;
import java.util.Arrays;

import javax.management.JMX;
import javax.management.MBeanServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class AuditHouseKeeperDaemonTest {
	private AuditHouseKeeperTestSupport bed;
	private MBeanServer mbs = JMXAgent.getInstance().getMBeanServer();

	@BeforeClass
	public static void setUpClass() {
		// the house keeper daemon's own licence bypass (set by its constructor)
		new AuditHouseKeeperDaemon();
	}

	@Before
	public void setUp() throws Exception {
		bed = new AuditHouseKeeperTestSupport();
	}

	@After
	public void tearDown() throws Exception {
		bed.close();
	}

	private AuditHouseKeeperControlMXBean getControl() {
		return JMX.newMXBeanProxy(mbs, AuditHouseKeeperRmmClient.getServiceControlObjectName(), AuditHouseKeeperControlMXBean.class);
	}

	// G4, A6, C8: the daemon from its start purges by lifetime, then by capacity to the low watermark
	@Test
	public void testDaemonPurgesEventsAndReportsOccupancy() throws Exception {
		bed.addEvents();
		AuditHouseKeeperDaemon daemon = new AuditHouseKeeperDaemon();
		daemon.init(bed.getDaemonArgs());
		daemon.start();
		try {
			assertTrue(daemon.isRunning());
			assertTrue(mbs.isRegistered(AuditHouseKeeperRmmClient.getDaemonControlObjectName()));
			assertTrue(mbs.isRegistered(AuditHouseKeeperRmmClient.getServiceConfigurationObjectName()));
			assertTrue(getControl().isProcessing());
			assertEquals(new DBOccupancy(10, 10), getControl().getDbOccupancy());

			// the house keeping timer event, rather than waiting 5 minutes for it
			DaemonController controller = (DaemonController) AuditHouseKeeperTestSupport.field(daemon, "daemonController");
			Object houseKeeper = AuditHouseKeeperTestSupport.field(controller.getDaemonContext(), "auditHouseKeeper");
			((Fsm) AuditHouseKeeperTestSupport.field(houseKeeper, "fsm")).processEvent(new FsmEvent<>(1029));

			// 3 expired events gone, then 7 > 5 purged down to 3
			assertEquals(new DBOccupancy(3, 10), getControl().getDbOccupancy());
		} finally {
			daemon.stop();
			daemon.destroy();
		}
		assertFalse(mbs.isRegistered(AuditHouseKeeperRmmClient.getServiceControlObjectName()));
		assertFalse(mbs.isRegistered(AuditHouseKeeperRmmClient.getServiceConfigurationObjectName()));
		assertFalse(mbs.isRegistered(AuditHouseKeeperRmmClient.getDaemonControlObjectName()));
		assertEquals(Arrays.asList("e7", "e8", "e9"), bed.getEventSubjects());
	}

	// C8: procrun's start and stop calls run the house keeper's context
	@Test(timeout = 60000)
	public void testProcrunStartAndStop() throws Exception {
		File logDir = new File("log");
		boolean isLogDirMade = logDir.mkdir();
		try {
			ProcrunDaemon daemon = new ProcrunDaemon(new AuditHouseKeeperDaemonContext());
			String[] args = { "-appcfg", bed.appCfg, "-logcfg", bed.logCfg };
			Thread service = new Thread(() -> daemon.svcStart(args));
			service.start();
			while (!mbs.isRegistered(AuditHouseKeeperRmmClient.getServiceControlObjectName())) {
				Thread.sleep(100);
			}
			assertTrue(getControl().isProcessing());

			daemon.svcStop(args);
			service.join(30000);
			assertFalse(service.isAlive());
			assertFalse(mbs.isRegistered(AuditHouseKeeperRmmClient.getServiceControlObjectName()));
			assertFalse(mbs.isRegistered(AuditHouseKeeperRmmClient.getServiceConfigurationObjectName()));
		} finally {
			if (isLogDirMade) {
				logDir.delete();
			}
		}
	}
}
