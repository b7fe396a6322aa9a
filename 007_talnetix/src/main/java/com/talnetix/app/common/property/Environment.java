package com.talnetix.app.common.property;

import java.awt.Dimension;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Environment {
	private static PropertyReader app = new PropertyReader("app");
	
	
	public static final String VERSION = "version";
	
	public static final String CONNECTIVITY_SUPPORT = "connectivity_support";
	/**
	 * The first entry is the fallback that getConnectivity returns for a missing or unknown
	 * setting, so it must stay first.
	 */
	public static final String [] CONNECTIVITY_SUPPORT_VALUES = {"lanserial", "serial", "lan"};
	
	public static final String SCREEN_RESOLUTION = "screen_resolution";
	/**
	 * getEmbeddedScreenResolution tests only the first entry, so reordering would swap which
	 * setting gives 640x480.
	 */
	public static final String [] SCREEN_RESOLUTION_VALUES = {"high", "low"};
	
	/**
	 * Retrieves the version of the software from the application prperties file
	 */
	public static String getVersion () {
		return app.getProperty(VERSION);
	}
	
	/**
	 * Retrieves the input connectivity that is supported by this OS version.
	 * 
	 * If the property is missing in the application properties file or contains
	 * an invalid value, then the default connectivity LANSERIAL is returned.
	 */
	public static String getConnectivity () {
		String con = app.getProperty(CONNECTIVITY_SUPPORT);
		// A missing property arrives as null, which checkValue rejects, so it also falls back to
		// the first value.
		if (checkValue (con,  CONNECTIVITY_SUPPORT_VALUES)) {
			return con;
		} 
		
		logger.error ("Invalid connectivity specified in guisetting.properties. " + con);
		return CONNECTIVITY_SUPPORT_VALUES[0];
		
	}
	
	/**
	 * Retrieves the resolution that can be supported for UI embedded system.
	 * When
	 * screen_resolution = low --> 320X240
	 * screen_resolution = high --> 640X480
	 * 
	 * Default value is 320X240
	 */
	public static Dimension getEmbeddedScreenResolution() {
		String val = app.getProperty(SCREEN_RESOLUTION);
		
		if (SCREEN_RESOLUTION_VALUES[0].equals(val)) {
			return new Dimension (640, 480);
		} 
		
		return new Dimension (320, 240);
	}
	
	private static boolean checkValue (String val, String[] array) {
		for (int i=0;i<array.length;i++) {
			// The comparison is called on the array entry, so a null val returns false instead of
			// throwing.
			if (array[i].equals(val)) {
				return true;
			}
		}
		return false;
	}
	
	private static Logger logger = LoggerFactory.getLogger("com.talnetix.app.common.property");
}
