/*
 * Carries the per-call SIP call id and To address and the topic sender and sequence generator that
 * the session manager and its media stream share.
 */
package com.dorlatro.appliance.sipms.sua.issi.sm;

import com.dorlatro.ipc.IpcMessageSender;
import com.dorlatro.ipc.topic.session.SessionTopicSeqNoGenerator;

import javax.sip.address.Address;

public class IssiSessionManagerContext
{
	public String sipCallId;
	public Address sipFromAddress;
	public Address sipToAddress;

	public IpcMessageSender sessionTopicSender;
	public SessionTopicSeqNoGenerator sessionTopicSeqNoGenerator;
}
