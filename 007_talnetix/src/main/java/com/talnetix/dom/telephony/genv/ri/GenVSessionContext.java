package com.talnetix.dom.telephony.genv.ri;

import com.talnetix.dom.telephony.CallEventListenerRegistrar;

/**
 * What the actions of a GenV session's FSM share with the recording interface:
 * the session, the recorder channel it is recorded on, the sequence number
 * checks of the session topic and the listeners of the call events.
 *
 */
public class GenVSessionContext {
	public String sessionId;
	public int channelId;
	public SessionTopicSeqNoValidator sessionTopicSeqNoValidator;
	public CallEventListenerRegistrar eventListenerRegistrar;

	public GenVSessionContext(String sessionId, int channelId, SessionTopicSeqNoValidator sessionTopicSeqNoValidator,
			CallEventListenerRegistrar eventListenerRegistrar) {
		this.sessionId = sessionId;
		this.channelId = channelId;
		this.sessionTopicSeqNoValidator = sessionTopicSeqNoValidator;
		this.eventListenerRegistrar = eventListenerRegistrar;
	}
}
