package com.dorlatro.api.rmm.jmx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorlatro.appliance.arhk.AuditHouseKeeperProperties;
import com.dorlatro.appliance.daemon.arhk.AuditHouseKeeperDaemon;
import com.dorlatro.appliance.daemon.arhk.AuditHouseKeeperTestSupport;
import com.dorlatro.debug.RmiRegistryDumper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class RmmRegistryFactoryTest {
	private static AuditHouseKeeperTestSupport bed;
	private static AuditHouseKeeperDaemon daemon;

	@BeforeClass
	public static void setUpClass() throws Exception {
		bed = new AuditHouseKeeperTestSupport();
		daemon = new AuditHouseKeeperDaemon();
		daemon.init(bed.getDaemonArgs());
		daemon.start();
	}

	@AfterClass
	public static void tearDownClass() throws Exception {
		daemon.stop();
		daemon.destroy();
		bed.close();
	}

	// R6: the house keeper daemon is found in the registry; its typed client reads and sets it over JMX
	@Test
	public void testRegistryFindsHouseKeeperDaemon() throws Exception {
		RmmRegistry registry = new RmmRegistryFactory().getRmmRegistry(URI.create("rmi://127.0.0.1:" + bed.registryPort));
		List<RmmClient> clients = registry.getRmmClients();
		assertEquals(1, clients.size());
		AuditHouseKeeperRmmClient client = (AuditHouseKeeperRmmClient) clients.get(0);
		assertEquals("trvr.arhk", client.getBindName());

		client.connect();
		try {
			assertTrue(client.getDaemonControlMXBean().isRunning());
			assertTrue(client.getServiceControlMXBean().isProcessing());
			assertEquals(10, client.getServiceControlMXBean().getDbOccupancy().getMaxRecords());

			AuditHouseKeeperConfigurationMXBean config = client.getServiceConfigurationMXBean();
			assertEquals(30, config.getEventLifetime());
			config.setEventLifetime(7);
			assertEquals(7, config.getEventLifetime());
			// saved to the daemon's configuration file
			assertEquals("7", new AuditHouseKeeperProperties(bed.appCfg).getProperty(AuditHouseKeeperProperties.ARHK_EVENT_LIFETIME));

			client.getServiceControlMXBean().terminate();
			assertEquals(false, client.getServiceControlMXBean().isActive());
			client.getServiceControlMXBean().start();
			assertTrue(client.getServiceControlMXBean().isProcessing());
		} finally {
			client.disconnect();
		}
	}

	// C15: the dumper lists the house keeper daemon and its MBeans
	@Test
	public void testDumperPrintsHouseKeeperDaemon() {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			RmiRegistryDumper.main(new String[] { "127.0.0.1", Integer.toString(bed.registryPort) });
		} finally {
			System.setOut(out);
		}
		String dump = buf.toString();
		assertTrue(dump, dump.contains("trvr.arhk -> javax.management.remote.rmi.RMIServerImpl_Stub"));
		assertTrue(dump, dump.contains("com.dorlatro:group=DaemonControl,type=AuditHouseKeeperDaemon"));
		assertTrue(dump, dump.contains("is DaemonControlMXBean, isRunning(): true"));
		assertTrue(dump, dump.contains("com.dorlatro:group=ServiceControl,type=AuditHouseKeeper"));
	}
}
