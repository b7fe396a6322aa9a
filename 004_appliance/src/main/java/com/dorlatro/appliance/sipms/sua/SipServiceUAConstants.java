package com.dorlatro.appliance.sipms.sua;

/** Defines the constants used by ServiceUAs */
public class SipServiceUAConstants {
	
	/** SIP event stream ID */
	public static final int 		SIP_EVENT_STREAM_ID		= 1;
	
	/** Base value for RTP stream ID */
	public static final int			RTP_BASE_STREAM_ID		= 2;
	
}
