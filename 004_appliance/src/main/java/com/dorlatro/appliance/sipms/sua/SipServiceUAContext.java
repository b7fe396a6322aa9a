package com.dorlatro.appliance.sipms.sua;

import com.dorlatro.appliance.sipms.sdp.SipSessionSdpHelper;
import com.dorlatro.appliance.sipms.sip.SipSessionSipHelper;
import com.dorlatro.ipc.IpcMessageSender;
import com.dorlatro.ipc.topic.session.SessionTopicSeqNoGenerator;
import com.dorlatro.protocol.rtp.nio.RtpSocketAddressAllocator;

/** Defines the context for the SIP service user agents */
public class SipServiceUAContext {
	
	/** SIP helper for processing SIP events */
	public SipSessionSipHelper				sipHelper;
	
	/** SDP helper for processing SDP generation */
	public SipSessionSdpHelper				sdpHelper;
	
	/** Allocator for getting RTP addresses */
	public RtpSocketAddressAllocator		rtpAddressAllocator;
	
	/** Session topic sender */
	public IpcMessageSender					sessionTopicSender;
	
	/** Session topic sequence number generator */
	public SessionTopicSeqNoGenerator		sessionTopicSeqNoGenerator;
	
}
