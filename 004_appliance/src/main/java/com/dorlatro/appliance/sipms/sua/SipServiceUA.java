package com.dorlatro.appliance.sipms.sua;

import com.dorlatro.protocol.rtp.RtpException;

import javax.sip.SipListener;

/** This abstract class defines the interface for the SIP background service user agents.  These are started when a new 
 * dialog is created with an INVITE and ended when the dialog is ended.  Each service implements the appropriate services.
 */
public abstract class SipServiceUA implements SipListener {

	/** The UA context */
	protected SipServiceUAContext		suaContext;
	
	/**
	 * The context is shared by reference with the subclasses and is not checked for null here.
	 */
	public SipServiceUA(SipServiceUAContext suaContext) {
		this.suaContext = suaContext;
	}
	
	/** This method processes any pending RTP data */
	public abstract void processRtp()
		throws RtpException;
	
	/** This method ends the processing of the service */
	public abstract void endProcessing();
	
	/** Checks if the processing is complete
	 * 
	 * @return true if processing is complete, false otherwise
	 */
	public abstract boolean isProcessingComplete();

}
