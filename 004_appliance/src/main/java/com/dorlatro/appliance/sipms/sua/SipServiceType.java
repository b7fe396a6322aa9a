package com.dorlatro.appliance.sipms.sua;

/** Defines the service types */
public enum SipServiceType {
	
	/** Generic SIP Recorder */
	SIP_RECORDER("recorder.sip"),
	
	/** SIPREC Recorder */
	SIPREC_RECORDER("recorder.siprec"),
	
	/** BIB Recorder */
	BIB_RECORDER("recorder.bib"),
	
	/** ED137 Recorder */
	ED137_RECORDER("recorder.ed137"),
	
	/** Acom Recorder */
	ACOM_RECORDER("recorder.acom"),
	
	/** MAX Recorder */
	MAX_RECORDER("recorder.max"),
	
	/** AIS Recorder */
	AIS_RECORDER("recorder.ais"),
	
	/** ISSI Recorder */
	ISSI_RECORDER("recorder.issi");
	
	/**
	 * Dotted key returned by value(); for example, ACOM_RECORDER gives "recorder.acom" and
	 * SIPREC_RECORDER gives "recorder.siprec".
	 */
	private final String value;
	
	SipServiceType(String value) {
		this.value = value;
	}
	
	/** Gets the enum value that defines the service type
	 * 
	 * @return enum value that defines the service type
	 * */
	public String value() {
		return this.value;
	}

}
