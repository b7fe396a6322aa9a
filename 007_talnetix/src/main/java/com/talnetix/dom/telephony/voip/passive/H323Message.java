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

	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}

	public void setCaller(String caller) {
		this.caller = caller;
	}

	public void setCallee(String callee) {
		this.callee = callee;
	}

	public void setCallReference(String callReference) {
		this.callReference = callReference;
	}

	public void setDtmfDigit(String dtmfDigit) {
		this.dtmfDigit = dtmfDigit;
	}

	public void setCallId(String callId) {
		this.callId = callId;
	}

	public void setMediaParams(String mediaParams) {
		this.mediaParams = mediaParams;
	}

	public void setAudioParams(String audioParams) {
		this.audioParams = audioParams;
	}
}
