package com.dorlatro.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.Notification;

import org.junit.After;
import org.junit.Test;

/**
 * C9: configuration files: defaults, .rpmnew merge, layout-preserving save, change notifications.
 */
public class ApplicationConfigurationTest {

	static class TestProperties extends ApplicationProperties {
		private static final long serialVersionUID = 1L;
		TestProperties(String fileName) { super(fileName); }
		@Override protected PropertyFileLayout getLayout() {
			PropertyFileLayout layout = new PropertyFileLayout();
			layout.property(VERSION);
			layout.property(ACTIVATION_KEY);
			layout.spacer();
			layout.comment("ports");
			layout.property("port", true);
			layout.property("name");
			return layout;
		}
	}

	private final File dir = Files.createTempDirectory("appcfg").toFile();

	public ApplicationConfigurationTest() throws Exception { }

	@After
	public void cleanUp() {
		for (File f : dir.listFiles()) f.delete();
		dir.delete();
	}

	@Test
	public void loadMergeSaveAndNotify() throws Exception {
		File f = new File(dir, "app.properties");
		// no file: defaults
		TestProperties p = new TestProperties(f.getPath());
		assertEquals("", p.getProperty(ApplicationProperties.VERSION));
		assertEquals(null, p.getProperty("name"));

		Files.write(f.toPath(), Arrays.asList("version=1.0", "name=a b", "port.10=5010", "port.2=5002", "extra=x"));
		Files.write(new File(dir, "app.properties.rpmnew").toPath(), Arrays.asList("version=1.1", "name=new"));
		p = new TestProperties(f.getPath());
		// merged: the newer version only, and stored in the layout
		assertEquals("1.1", p.getProperty(ApplicationProperties.VERSION));
		assertEquals("a b", p.getProperty("name"));
		List<String> lines = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
		assertTrue(lines.get(0).startsWith("# "));
		assertEquals(Arrays.asList("version=1.1", "", "# ports", "port.2=5002", "port.10=5010", "name=a b", "extra=x"),
				lines.subList(1, lines.size()));

		ApplicationConfiguration cfg = new ApplicationConfiguration(p);
		LinkedBlockingQueue<Notification> received = new LinkedBlockingQueue<Notification>();
		cfg.addNotificationListener((n, hb) -> received.add(n), null, null);
		assertEquals("a b", cfg.setProperty("name", " c:d "));
		ApplicationPropertyChangeNotification pcn = (ApplicationPropertyChangeNotification)received.poll(5, TimeUnit.SECONDS);
		assertEquals("name", pcn.getKey());
		assertEquals("a b", pcn.getOldValue());
		assertEquals(" c:d ", pcn.getNewValue());

		cfg.setPropertyList("port", new Vector<String>(Arrays.asList("6000", "6002")));
		ApplicationPropertyListChangeNotification plcn = (ApplicationPropertyListChangeNotification)received.poll(5, TimeUnit.SECONDS);
		assertEquals("port", plcn.getKeyBase());
		assertEquals(Arrays.asList("5002", "5010"), plcn.getOldValueList());
		assertEquals(Arrays.asList("6000", "6002"), plcn.getNewValueList());

		// saved values read back
		ApplicationProperties q = new ApplicationProperties(f.getPath());
		assertEquals(" c:d ", q.getProperty("name"));
		assertEquals(Arrays.asList("6000", "6002"), new ApplicationConfiguration(q).getPropertyList("port"));
		assertEquals(null, q.getProperty("port.10"));

		// percentages are bounded on both sides
		cfg.validateAsPercent(0);
		for (int bad : new int[] { -5, 101 }) {
			try {
				cfg.validateAsPercent(bad);
				fail("accepted " + bad + "%");
			} catch (IllegalArgumentException e) { }
		}
		try {
			cfg.validateAsPercent(0, false);
			fail("accepted 0%");
		} catch (IllegalArgumentException e) { }
	}
}
