package com.dorlatro.appliance.rtpms.sm;

import com.dorlatro.ipc.IpcMessageSender;
import com.dorlatro.ipc.topic.session.SessionTopicSeqNoGenerator;
import com.dorlatro.util.TokenAllocator;

/**
 * This class represents the context that is required by RTP session
 * managers. The context includes time outs, message accessors and
 * so on.
 */
public class RtpSessionManagerContext {
    /**
     * sessionTopicSender and sessionTopicSeqNoGenerator have the same types as the fields in
     * RtpSessionContext.
     */
    public long voxTimeout;
    public TokenAllocator tokenAllocator;
    public IpcMessageSender sessionTopicSender;
    public SessionTopicSeqNoGenerator sessionTopicSeqNoGenerator;
}
