/*
 * Plain holder for per-call values the session manager reads: call id for logs, audio format,
 * session topic sender and sequence generator.
 */
package com.dorlatro.appliance.sipms.sua.acom.sm;

import com.dorlatro.ipc.IpcMessageSender;
import com.dorlatro.ipc.topic.session.SessionTopicSeqNoGenerator;
import com.dorlatro.media.AudioMediaFormat;

public class AcomSessionManagerContext
{
  public String callId;
  public AudioMediaFormat audioMediaFormat;
  public IpcMessageSender sessionTopicSender;
  public SessionTopicSeqNoGenerator sessionTopicSeqNoGenerator;
}
