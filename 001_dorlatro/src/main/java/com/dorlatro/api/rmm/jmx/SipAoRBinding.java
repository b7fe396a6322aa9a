/*
 * Holds a SIP AoR to location binding and converts it to and from a semicolon-separated string.
 * AoR and location addresses may contain semicolons, so their setters store each ';' escaped as \;
 * and the string constructor splits only on unescaped semicolons. The getters return the unescaped
 * text, while toString emits the stored escaped form. Credentials are optional and travel as a
 * pair.
 */
package com.dorlatro.api.rmm.jmx;

import java.beans.ConstructorProperties;
import java.util.Objects;

/**
 * SIP Address of Record (AoR) to location binding entry.
 */
public class SipAoRBinding {

	//
	// Private data
	//

	private static final String SEPARATOR = ";";
	/**
	 * ESCAPED_SEPARATOR is the two characters backslash and semicolon; ESCAPED_SEPARATOR_REGEX is
	 * written so it works both as a replaceAll pattern matching that pair and as a replacement
	 * producing it.
	 */
	private static final String ESCAPED_SEPARATOR = "\\;";
	private static final String ESCAPED_SEPARATOR_REGEX = "\\\\;";

	private String registrar;
	private String aorDisplayName;
	private String aorAddress;
	private String locationAddress;
	private SipAoRBindingType type;
	private long lifetime;
	private String user;
	private String password;

	//
	// Constructors
	//

	@ConstructorProperties({ "registrar", "aorDisplayName", "aorAddress", "locationAddress", "type", "lifetime",
			"user", "password" })
	public SipAoRBinding(String registrar, String aorDisplayName, String aorAddress, String locationAddress,
			SipAoRBindingType type, long lifetime, String user, String password) {
		setRegistrar(registrar);
		setAorDisplayName(aorDisplayName);
		setAorAddress(aorAddress);
		setLocationAddress(locationAddress);
		setType(type);
		setLifetime(lifetime);
		setUser(user);
		setPassword(password);
	}

	/**
	 * CSV constructor. User and password credentials are only read when both
	 * are present as the seventh and eighth values.
	 * 
	 * @param csvValue
	 */
	public SipAoRBinding(String csvValue) {
		if ((csvValue == null) || (("").compareTo(csvValue) == 0))
			throw new IllegalArgumentException("Specify SIP AoR binding values as CSV string");

		// The lookbehind skips any semicolon preceded by a backslash, so an address like
		// sip:a@h\;transport=udp stays one value.
		String[] values = csvValue.split("(?<!\\\\)" + SEPARATOR);

		if (values.length < 6)
			throw new IllegalArgumentException("Invalid CSV value for SIP AoR binding: " + csvValue);

		setRegistrar(values[0]);

		// An empty display name field becomes null, matching toString, which writes nothing for a
		// null display name.
		if (values[1].length() > 0)
			setAorDisplayName(values[1]);
		else
			setAorDisplayName(null);

		setAorAddress(values[2]);

		setLocationAddress(values[3]);

		// Not wrapped: an unknown type name throws valueOf's own IllegalArgumentException without
		// the CSV text.
		setType(SipAoRBindingType.valueOf(values[4]));

		try {
			setLifetime(Long.parseLong(values[5]));
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Invalid lifetime in CSV value for SIP AoR binding: " + csvValue, e);
		}

		// Credentials are read only when there are exactly eight values; with seven, or nine or
		// more, both stay null. An empty trailing password is dropped by split, so the user is
		// lost too.
		if (values.length == 8) {
			setUser(values[6]);
			setPassword(values[7]);
		} else {
			setUser(null);
			setPassword(null);
		}
	}

	//
	// Access
	//

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();

		sb.append(registrar);
		sb.append(SEPARATOR);
		if (aorDisplayName != null)
			sb.append(aorDisplayName);
		sb.append(SEPARATOR);
		sb.append(aorAddress);
		sb.append(SEPARATOR);
		sb.append(locationAddress);
		sb.append(SEPARATOR);
		sb.append(type.toString());
		sb.append(SEPARATOR);
		sb.append(lifetime);

		// Credentials are written only as a pair, matching the eight-value case the constructor
		// reads back.
		if ((user != null) && (password != null)) {
			sb.append(SEPARATOR);
			sb.append(user);
			sb.append(SEPARATOR);
			sb.append(password);
		}

		return sb.toString();
	}

	@Override
	public int hashCode() {
		// Hashes the stored, escaped addresses, the same values equals compares.
		return Objects.hash(aorAddress, aorDisplayName, lifetime, locationAddress, password, registrar, type, user);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SipAoRBinding other = (SipAoRBinding) obj;
		return Objects.equals(aorAddress, other.aorAddress) && Objects.equals(aorDisplayName, other.aorDisplayName)
				&& lifetime == other.lifetime && Objects.equals(locationAddress, other.locationAddress)
				&& Objects.equals(password, other.password) && Objects.equals(registrar, other.registrar)
				&& type == other.type && Objects.equals(user, other.user);
	}

	public String getRegistrar() {
		return registrar;
	}

	public void setRegistrar(String registrar) {
		this.registrar = registrar;
	}

	/**
	 * Display name of this entry.
	 */
	public String getAorDisplayName() {
		return aorDisplayName;
	}

	public void setAorDisplayName(String aorDisplayName) {
		this.aorDisplayName = aorDisplayName;
	}

	public String getAorAddress() {
		// Undoes the escaping: a stored sip:a@h\;x=1 is returned as sip:a@h;x=1.
		return aorAddress.replaceAll(ESCAPED_SEPARATOR_REGEX, SEPARATOR);
	}

	public void setAorAddress(String aorAddress) {
		// Escapes only when raw semicolons are present and no escaped pair is, so already escaped
		// text, such as a value from the CSV constructor, is not escaped twice; a null address
		// throws NullPointerException.
		if ((aorAddress.indexOf(SEPARATOR) >= 0) && (aorAddress.indexOf(ESCAPED_SEPARATOR) < 0))
			this.aorAddress = aorAddress.replaceAll(SEPARATOR, ESCAPED_SEPARATOR_REGEX);
		else
			this.aorAddress = aorAddress;
	}

	public String getLocationAddress() {
		return locationAddress.replaceAll(ESCAPED_SEPARATOR_REGEX, SEPARATOR);
	}

	public void setLocationAddress(String locationAddress) {
		if ((locationAddress.indexOf(SEPARATOR) >= 0) && (locationAddress.indexOf(ESCAPED_SEPARATOR) < 0))
			this.locationAddress = locationAddress.replaceAll(SEPARATOR, ESCAPED_SEPARATOR_REGEX);
		else
			this.locationAddress = locationAddress;
	}

	public SipAoRBindingType getType() {
		return type;
	}

	public void setType(SipAoRBindingType type) {
		this.type = type;
	}

	public long getLifetime() {
		return lifetime;
	}

	public void setLifetime(long lifetime) {
		this.lifetime = lifetime;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

}
