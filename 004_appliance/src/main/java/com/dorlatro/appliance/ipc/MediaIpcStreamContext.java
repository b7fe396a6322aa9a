/*
 * Holds the sequence-number generator streams draw message numbers from, plus a session-topic
 * sender.
 */
package com.dorlatro.appliance.ipc;

import com.dorlatro.ipc.IpcMessageSender;
import com.dorlatro.ipc.topic.session.SessionTopicSeqNoGenerator;

public class MediaIpcStreamContext {
	public SessionTopicSeqNoGenerator sessionTopicSeqNoGenerator;
	public IpcMessageSender sessionTopicSender;
}
