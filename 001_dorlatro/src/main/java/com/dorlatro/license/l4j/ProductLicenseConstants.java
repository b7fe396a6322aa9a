/*
 * Holds static settings shared by the license classes: the expected token and license text
 * lengths, the key server base URL that product subclasses extend, a session name, and hardware-id
 * property keys.
 */
package com.dorlatro.license.l4j;

public class ProductLicenseConstants {

	public static int BASIC_TOKEN_LENGTH = 29;
	public static int CRYPTO_TOKEN_LENGTH = 65;
	public static int LICENSE_TEXT_LENGTH = 1756;
	
	public static String ALGAS_BASE_URL = "https://keyserver.example/algas";
	
	public static String SCF_SESSIONS = "sessions";

	/**
	 * Property names for the separate hardware-id values, one key per kind of id.
	 */
	public static final String PROP_HID_HOST = "hid.host";
	public static final String PROP_HID_NETWORK = "hid.network";
	public static final String PROP_HID_VOLUME = "hid.volume";
	public static final String PROP_HID_DISK = "hid.disk";
	public static final String PROP_HID_VIRTUAL = "hid.virtual";
	
}
