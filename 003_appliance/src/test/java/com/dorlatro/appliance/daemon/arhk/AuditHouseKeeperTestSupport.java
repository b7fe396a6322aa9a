package com.dorlatro.appliance.daemon.arhk;

import com.dorlatro.appliance.ardb.AuditDB;
import com.dorlatro.audit.AuditEvent;
import com.dorlatro.audit.AuditEventCategory;
import com.dorlatro.audit.AuditEventPersistenceService;
import com.dorlatro.audit.AuditEventPriority;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Stream;

import javax.persistence.EntityManager;

/**
 * A house keeper test bed: a temp dir with the daemon's configuration and audit DB, 
 * and an RMI registry on loopback for its JMX connector.
 */
public class AuditHouseKeeperTestSupport {
	public final Path dir;
	public final String dbUri;
	public final String appCfg;
	public final String logCfg;
	public final int registryPort;
	private final Registry registry;

	public AuditHouseKeeperTestSupport() throws Exception {
		dir = Files.createTempDirectory("arhk");
		dbUri = "jdbc:h2:" + dir.toAbsolutePath() + "/AuditDB";
		appCfg = dir.resolve("arhk.properties").toString();
		logCfg = dir.resolve("log4j2.xml").toString();
		Files.copy(new File("etc/log4j2.xml").toPath(), dir.resolve("log4j2.xml"));
		// capacity 10, purge above 5 down to 3; events live 30 days
		Files.write(dir.resolve("arhk.properties"), ("version=1\n"
				+ "arhk.db.capacity=10\narhk.db.high.watermark=50\narhk.db.low.watermark=30\narhk.event.lifetime=30\n"
				+ "arhk.db.uri=" + dbUri + "\narhk.db.user=sa\narhk.db.password=sa\n"
				+ "arhk.ipc.uri=embedded:///\narhk.ipc.audit.topic=applianceAuditTopic\n"
				+ "arhk.ipc.audit.topic.client.id=arhkAuditTopicClient\narhk.ipc.audit.topic.trace=no\n").getBytes());
		try (ServerSocket s = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
			registryPort = s.getLocalPort();
		}
		registry = LocateRegistry.createRegistry(registryPort, null,
				port -> new ServerSocket(port, 0, InetAddress.getLoopbackAddress()));
	}

	public String[] getDaemonArgs() {
		return new String[] { "-appcfg", appCfg, "-logcfg", logCfg,
				"-jmxurl", "service:jmx:rmi://127.0.0.1/jndi/rmi://127.0.0.1:" + registryPort + "/trvr.arhk" };
	}

	/** Adds 10 events e0..e9: e0..e2 older than the lifetime, e3..e9 recent. */
	public void addEvents() {
		AuditDB db = new AuditDB();
		try {
			db.open(dbUri, "sa", "sa");
			EntityManager em = db.createEntityManager(true);
			AuditEventPersistenceService ps = new AuditEventPersistenceService(em);
			long now = System.currentTimeMillis();
			for (int i = 0; i < 10; i++) {
				AuditEvent ae = new AuditEvent();
				ae.setEventDateTime(new Date(i < 3 ? now - 40L * 24 * 3600 * 1000 + i : now - (10 - i) * 60000L));
				ae.setEventCategory(AuditEventCategory.INFO);
				ae.setEventPriority(AuditEventPriority.LOW);
				ae.setEventSource("test");
				ae.setEventActor("test");
				ae.setEventAction("Post");
				ae.setActionSubject("e" + i);
				ps.create(ae);
			}
			em.close();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		} finally {
			db.close();
		}
	}

	/** @return the action subjects of the events in the DB, oldest first */
	public List<String> getEventSubjects() throws Exception {
		AuditDB db = new AuditDB();
		try {
			db.open(dbUri, "sa", "sa");
			EntityManager em = db.createEntityManager(true);
			List<String> subjects = new ArrayList<>();
			for (AuditEvent ae : new AuditEventPersistenceService(em).getFifo(1, 100).getPageItems()) {
				subjects.add(ae.getActionSubject());
			}
			em.close();
			return subjects;
		} finally {
			db.close();
		}
	}

	public void close() throws IOException {
		UnicastRemoteObject.unexportObject(registry, true);
		try (Stream<Path> s = Files.walk(dir)) {
			s.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
	}

	/** Reads a private field of an object or of its super classes. */
	public static Object field(Object o, String name) throws ReflectiveOperationException {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				// look in the super class
			}
		}
		throw new NoSuchFieldException(name);
	}
}
