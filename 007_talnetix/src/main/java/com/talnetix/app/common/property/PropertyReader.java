package com.talnetix.app.common.property;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the properties file <name>.properties: the file in the folder given by the
 * system property talnetix.properties.dir (the working directory when not set) if
 * there is one, else the default shipped on the class path. The file is read at
 * each look-up, so changes apply without a restart.
 */
public class PropertyReader {

	public static final String PROPERTIES_DIR_PROPERTY = "talnetix.properties.dir";

	public PropertyReader(String name) {
		this.fileName = name + ".properties";
	}

	/**
	 * Returns a property's value.
	 *
	 * @param key the property name
	 * @return the value, or null if the file or the key is missing
	 */
	public String getProperty(String key) {
		return load().getProperty(key);
	}

	private Properties load() {
		Properties props = new Properties();
		File file = new File(System.getProperty(PROPERTIES_DIR_PROPERTY, "."), fileName);
		try (InputStream in = file.isFile() ? new FileInputStream(file) : getClass().getResourceAsStream("/" + fileName)) {
			if (in == null) {
				logger.error("No properties file " + file.getPath() + " and no default " + fileName);
			} else {
				props.load(in);
			}
		} catch (IOException e) {
			logger.error("Cannot read " + fileName, e);
		}
		return props;
	}

	private final String fileName;

	private static Logger logger = LoggerFactory.getLogger("com.talnetix.app.common.property");
}
