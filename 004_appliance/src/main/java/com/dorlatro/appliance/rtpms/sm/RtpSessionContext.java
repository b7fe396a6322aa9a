/*
 * Holds the session-topic message sender and its sequence-number generator for RTP sessions.
 */
package com.dorlatro.appliance.rtpms.sm;

import com.dorlatro.ipc.IpcMessageSender;
import com.dorlatro.ipc.topic.session.SessionTopicSeqNoGenerator;

/**
 * See remarks for {@link RtpSessionManagerContext}.
 */
public class RtpSessionContext {
    public IpcMessageSender sessionTopicSender;
    public SessionTopicSeqNoGenerator sessionTopicSeqNoGenerator;
}
