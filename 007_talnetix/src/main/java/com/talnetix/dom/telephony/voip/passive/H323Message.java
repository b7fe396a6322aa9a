package com.talnetix.dom.telephony.voip.passive;

/**
 * An H.323 event reported by a sniffer agent, one field a line
 * (t type, s caller, d callee, r call reference, i DTMF digit, c call ID, m media, a audio).
 *
 */
public class H323Message {
	private int messageType;
	private String caller;
	private String callee;
	private String callReference;
	private String dtmfDigit;
	private String callId;
	private String mediaParams;
	private String audioParams;

	public int getMessageType() {
		return messageType;
	}

	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}

	public String getCaller() {
		return caller;
	}

	public void setCaller(String caller) {
		this.caller = caller;
	}

	public String getCallee() {
		return callee;
	}

	public void setCallee(String callee) {
		this.callee = callee;
	}

	public String getCallReference() {
		return callReference;
	}

	public void setCallReference(String callReference) {
		this.callReference = callReference;
	}

	public String getDtmfDigit() {
		return dtmfDigit;
	}

	public void setDtmfDigit(String dtmfDigit) {
		this.dtmfDigit = dtmfDigit;
	}

	public String getCallId() {
		return callId;
	}

	public void setCallId(String callId) {
		this.callId = callId;
	}

	public String getMediaParams() {
		return mediaParams;
	}

	public void setMediaParams(String mediaParams) {
		this.mediaParams = mediaParams;
	}

	public String getAudioParams() {
		return audioParams;
	}

	public void setAudioParams(String audioParams) {
		this.audioParams = audioParams;
	}
}
