package com.talnetix.dom.telephony.voip.passive;

import java.util.Enumeration;
import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keys calls by "callId-peerOne-peerTwo" strings. A call is stored under one direction only, so
 * lookups by address must also try the reversed order.
 */
class SipCallMap {
	public SipCallMap() {
		callTable = new Hashtable ();
	}
	
	public void addCall(SipCall call, String callId, String peerOneRef, String peerTwoRef) {
		String callRef = getCallRef(callId, peerOneRef, peerTwoRef);
		callTable.put(callRef, call);
		if (logger.isDebugEnabled()) {
			logger.debug("Added (callRef=" + callRef + ") to callMap");
		}
	}
	
	public void removeCall(String callId, String peerOneRef, String peerTwoRef) {
		String callRef = getCallRef(callId, peerOneRef, peerTwoRef);
		Object result = callTable.remove(callRef);
		if (result == null) {
			callRef = getCallRef(callId, peerTwoRef, peerOneRef);
			result = callTable.remove(callRef);
		}
		if (logger.isDebugEnabled()) {
			if (result != null) {
				logger.debug("Removed (callRef=" + callRef + ") from callMap, remain " + callTable.size() + " calls");
			} else {
				logger.debug("Could not remove (callRef= " + callRef + ") from callMap, remain " + callTable.size() + " calls");
			}
		}
	}

	/**
	 * Takes a stored key as it is, with no reversed retry.
	 */
	public void removeCall(String callRef) {
		Object result = callTable.remove(callRef);
		if (logger.isDebugEnabled()) {
			if (result != null) {
				logger.debug("Removed (callRef=" + callRef + ") from callMap, remain " + callTable.size() + " calls");
			} else {
				logger.debug("Could not remove (callRef= " + callRef + ") from callMap, remain " + callTable.size() + " calls");
			}
		}
	}
	
	/**
	 * Returns null only when neither address order is stored.
	 */
	public SipCall getCall(String callId, String peerOneRef, String peerTwoRef) {
		String callRef = getCallRef(callId, peerOneRef, peerTwoRef);
		SipCall call = (SipCall) callTable.get(callRef);
		if (call == null) {
			callRef = getCallRef(callId, peerTwoRef, peerOneRef);
			call = (SipCall) callTable.get(callRef);
		}
		return call;
	}

	public SipCall getCall(String callRef) {
		return (SipCall) callTable.get(callRef);
	}

	public Enumeration getCallRefs() {
		return callTable.keys();
	}

	public void clear() {
		callTable.clear();
	}

	private String getCallRef(String callId, String peerOneRef, String peerTwoRef) {
		return callId + "-" + peerOneRef + "-" + peerTwoRef;
	}

	private Hashtable callTable;
	
	private static Logger logger = LoggerFactory.getLogger("com.talnetix.dom.telephony.sniffer");
}
