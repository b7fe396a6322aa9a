/*
 * Holds references shared with the manager: the recording-session id used in logs, broker and
 * audio-format maps keyed by media-stream label, and the IPC sender with its sequence-number
 * generator.
 */
package com.dorlatro.appliance.sipms.sua.siprec.sm;

import com.dorlatro.ipc.IpcMessageSender;
import com.dorlatro.ipc.topic.session.SessionTopicSeqNoGenerator;
import com.dorlatro.media.AudioMediaFormat;
import com.dorlatro.protocol.rtp.nio.RtpPacketBroker;

import java.util.Map;

public class SiprecSessionManagerContext {
	public String rsSessionId;
	public Map<String, RtpPacketBroker> rtpBrokerMap;
	public Map<String, AudioMediaFormat> audioMediaFormatMap;
	public IpcMessageSender sessionTopicSender;
	public SessionTopicSeqNoGenerator sessionTopicSeqNoGenerator;
}
