/*
 * Holds the IPC sender and sequence-number generator that SiprecSession uses for session-topic
 * messages.
 */
package com.dorlatro.appliance.sipms.sua.siprec.sm;

import com.dorlatro.ipc.IpcMessageSender;
import com.dorlatro.ipc.topic.session.SessionTopicSeqNoGenerator;

public class SiprecSessionContext {
	public IpcMessageSender             sessionTopicSender;
	public SessionTopicSeqNoGenerator   sessionTopicSeqNoGenerator;
}
