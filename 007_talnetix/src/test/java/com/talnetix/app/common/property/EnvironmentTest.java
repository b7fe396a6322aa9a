package com.talnetix.app.common.property;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Dimension;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * T11: Environment reads version, connectivity and screen resolution from the
 * app properties file, and gives its defaults when the keys are missing.
 */
public class EnvironmentTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void tearDown() {
		System.clearProperty(PropertyReader.PROPERTIES_DIR_PROPERTY);
	}

	private void useAppProperties(String content) throws IOException {
		File dir = folder.newFolder();
		try (FileWriter w = new FileWriter(new File(dir, "app.properties"))) {
			w.write(content);
		}
		System.setProperty(PropertyReader.PROPERTIES_DIR_PROPERTY, dir.getPath());
	}

	@Test
	public void readsValuesAndDefaults() throws IOException {
		useAppProperties("version=9.8.7\nconnectivity_support=lan\nscreen_resolution=high\n");
		assertEquals("9.8.7", Environment.getVersion());
		assertEquals("lan", Environment.getConnectivity());
		assertEquals(new Dimension(640, 480), Environment.getEmbeddedScreenResolution());

		useAppProperties("other=1\n");
		assertNull(Environment.getVersion());
		assertEquals("lanserial", Environment.getConnectivity());
		assertEquals(new Dimension(320, 240), Environment.getEmbeddedScreenResolution());
	}
}
