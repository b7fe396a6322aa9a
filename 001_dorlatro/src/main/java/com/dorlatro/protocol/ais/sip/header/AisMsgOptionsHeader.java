/*
 * Declares a SIP header named Ais-Msg-options that carries its settings as named parameters, by
 * extending the JAIN SIP Parameters and Header interfaces. The string constants give the header
 * name, the parameter names and the values callers may store, but the interface itself ties no
 * value to any particular parameter. Typed accessor pairs cover transmission type, coding and rate
 * as strings and the two ports as ints. Storage and encoding are left to an implementing class.
 */
package com.dorlatro.protocol.ais.sip.header;

import javax.sip.header.Header;
import javax.sip.header.Parameters;

/**
 * SIP Message Options Header.
 * 
 *
 */
public interface AisMsgOptionsHeader  extends Parameters, Header {

	/** SIP header name. */
	public static final String NAME = "Ais-Msg-options";
	
	// Parameter names
	/** The service-attributes parameter. */
	public static final String SERVICE_ATTRIBUTES = "service-attributes";
	/** The transmission type parameter. */
	public static final String TRANSMISSION_TYPE = "transmission-type";
	/** The coding parameter. */
	public static final String CODING = "coding";
	/** The rate parameter. */
	public static final String RATE = "rate";
	/** The source port parameter. */
	public static final String SOURCE_PORT = "source-port";
	/** The destination port parameter. */
	public static final String DESTINATION_PORT = "destination-port";
	/** The status-precoded parameter. */
	public static final String STATUS_PRECODED = "status-precoded";
	
	// Parameter Values
	public static final String RAW = "raw";
	/**
	 * Like RAW above, these are plain strings with no check attached here, so whichever
	 * implementation stores them decides whether a value fits the parameter it is given to.
	 */
	public static final String DEFINED = "defined";
	public static final String UDT = "udt";
	public static final String CONFIRMED = "confirmed";
	public static final String UNCONFIRMED = "unconfirmed";
	public static final String BINARY = "binary";
	public static final String ADDRESS = "address";
	public static final String BCD = "bcd";
	public static final String ISO7 = "iso7";
	public static final String ISO8 = "iso8";
	public static final String NMEA = "nmea";
	public static final String IP = "ip";
	public static final String UNICODE_16 = "unicode-16";
	public static final String CUSTOM_1 = "custom-1";
	public static final String CUSTOM_2 = "custom-2";
	public static final String LIP = "LIP";
	public static final String HALF = "half";
	public static final String THREE_QUARTER = "three-quarter";
	public static final String FULL = "full";
	
	/************************************************************
	 * Transmission-Type Parameter Methods
	 ************************************************************/
	
	public String getTransmissionType();
	
	/**
	 * The setters declare no checked exception, so an implementation that stores through
	 * Parameters.setParameter, which declares ParseException, must catch that exception inside the
	 * method.
	 */
	public void setTransmissionType(String transmissionType);
	
	/************************************************************
	 * Coding Parameter Methods
	 ************************************************************/
	
	public String getCoding();
	
	public void setCoding(String coding);
	
	/************************************************************
	 * Rate Parameter Methods
	 ************************************************************/
	
	public String getRate();
	
	public void setRate(String rate);
	
	/************************************************************
	 * Source-Port Parameter Methods
	 ************************************************************/
	
	public int getSourcePort();
	
	/**
	 * Ports are typed as int, so an implementation has to choose an int result for getSourcePort
	 * when the parameter was never set.
	 */
	public void setSourcePort(int sourcePort);

	/************************************************************
	 * Destination-Port Parameter Methods
	 ************************************************************/
	
	public int getDestinationPort();
	
	public void setDestinationPort(int destinationPort);
	
}
