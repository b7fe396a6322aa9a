package com.dorlatro.protocol.ais.sip.header;

import javax.sip.header.Header;
import javax.sip.header.Parameters;

/**
 * This interface represents the protocol specific "Ais-Msg-id:" header.
 * The header has the following structure:
 * 
 * Ais-Msg-id: MESSAGE-ID;PARAM=VALUE;PARAM=VALUE
 * 
 * Where "MESSAGE-ID" is a identification string, see below. The header can have
 * multiple parameters.
 * 
 */

public interface AisMsgIdHeader extends Parameters, Header {

	/** The protocol specific header name **/
	public static final String NAME = "Ais-Msg-id";

	/** Identification strings for the message **/
	public static final String ADD = "add";
	public static final String CALL_ALERT = "call-alert";
	public static final String CHANNEL = "channel";
	public static final String CLEAR_GROUP = "clear-group";
	public static final String CLEAR_GROUPS = "clear-groups";
	public static final String DISABLE_RQ = "disable-rq";
	public static final String EMERG_ALARM = "emerg-alarm";
	public static final String ENABLE_RQ = "enable-rq";
	public static final String GROUPS = "groups";
	public static final String KILL_RQ = "kill-rq";
	public static final String RADIO_CHECK_RQ = "radio-check-rq";
	public static final String REMOVE = "remove";
	public static final String REVIVE_RQ = "revive-rq";
	public static final String SET_ALIAS = "set-alias";
	public static final String SET_GROUPS = "set-groups";
	public static final String SHORT_DATA_POLL = "short-data-poll";
	public static final String STATUS = "status";
	public static final String STATUS_RQ = "status-rq";
	public static final String STUN_RQ = "stun-rq";
	public static final String TALKTHROUGH = "talktrough";

	/** Parameters for set-alias **/
	public static final String ADDRESS = "address";

	/** Parameters for channel **/
	public static final String CHANNEL_ID = "channel_id";
	public static final String ONE_KEY = "one-key";
	public static final String RX_FREQ = "rx-freq";
	public static final String TX_FREQ = "tx-freq";

	/** key/value pair **/
	public static final String VALUE = "value";

	/** Related values **/
	public static final String ON = "on";
	public static final String OFF = "off";
	public static final String TRUE = "true";
	public static final String FALSE = "false";

	/**
	 * List of supported message identifier.
	 * 
	 */
	public static enum Message {

		/**
		 * Each constant takes its header string from the constants above. Adding a message needs a
		 * string constant, an enum value and a branch in getEnum. Without the branch, getEnum
		 * returns null for the new message.
		 */
		ADD(AisMsgIdHeader.ADD),
		CALL_ALERT(AisMsgIdHeader.CALL_ALERT),
		CLEAR_GROUP(AisMsgIdHeader.CLEAR_GROUP),
		CLEAR_GROUPS(AisMsgIdHeader.CLEAR_GROUPS),
		CHANNEL(AisMsgIdHeader.CHANNEL),
		DISABLE_RQ(AisMsgIdHeader.DISABLE_RQ),
		EMERG_ALARM(AisMsgIdHeader.EMERG_ALARM),
		ENABLE_RQ(AisMsgIdHeader.ENABLE_RQ),
		GROUPS(AisMsgIdHeader.GROUPS),
		KILL_RQ(AisMsgIdHeader.KILL_RQ),
		RADIO_CHECK_RQ(AisMsgIdHeader.RADIO_CHECK_RQ),
		REMOVE(AisMsgIdHeader.REMOVE),
		REVIVE_RQ(AisMsgIdHeader.REVIVE_RQ),
		SET_ALIAS(AisMsgIdHeader.SET_ALIAS),
		SET_GROUPS(AisMsgIdHeader.SET_GROUPS),
		SHORT_DATA_POLL(AisMsgIdHeader.SHORT_DATA_POLL),
		STATUS(AisMsgIdHeader.STATUS),
		STATUS_RQ(AisMsgIdHeader.STATUS_RQ),
		STUN_RQ(AisMsgIdHeader.STUN_RQ),
		TALKTHROUGH(AisMsgIdHeader.TALKTHROUGH);
		
		private String id;

		/**
		 * Exact, case-sensitive match on the header string. An unknown or null id returns null
		 * instead of throwing, so callers must check. The strings are all distinct, so the order
		 * of the branches does not change the result.
		 */
		public static Message getEnum(String id) {
			Message m = null;
			if (AisMsgIdHeader.ADD.equals(id)) {
				m = Message.ADD;
			} else if (AisMsgIdHeader.CALL_ALERT.equals(id)) {
				m = Message.CALL_ALERT;
			} else if (AisMsgIdHeader.CLEAR_GROUP.equals(id)) {
				m = Message.CLEAR_GROUP;
			} else if (AisMsgIdHeader.CLEAR_GROUPS.equals(id)) {
				m = Message.CLEAR_GROUPS;
			} else if (AisMsgIdHeader.CHANNEL.equals(id)) {
				m = Message.CHANNEL;
			} else if (AisMsgIdHeader.DISABLE_RQ.equals(id)) {
				m = Message.DISABLE_RQ;
			} else if (AisMsgIdHeader.EMERG_ALARM.equals(id)) {
				m = Message.EMERG_ALARM;
			} else if (AisMsgIdHeader.ENABLE_RQ.equals(id)) {
				m = Message.ENABLE_RQ;
			} else if (AisMsgIdHeader.GROUPS.equals(id)) {
				m = Message.GROUPS;
			} else if (AisMsgIdHeader.KILL_RQ.equals(id)) {
				m = Message.KILL_RQ;
			} else if (AisMsgIdHeader.RADIO_CHECK_RQ.equals(id)) {
				m = Message.RADIO_CHECK_RQ;
			} else if (AisMsgIdHeader.REMOVE.equals(id)) {
				m = Message.REMOVE;
			} else if (AisMsgIdHeader.REVIVE_RQ.equals(id)) {
				m = Message.REVIVE_RQ;
			} else if (AisMsgIdHeader.SET_ALIAS.equals(id)) {
				m = Message.SET_ALIAS;
			} else if (AisMsgIdHeader.SET_GROUPS.equals(id)) {
				m = Message.SET_GROUPS;
			} else if (AisMsgIdHeader.SHORT_DATA_POLL.equals(id)) {
				m = Message.SHORT_DATA_POLL;
			} else if (AisMsgIdHeader.STATUS.equals(id)) {
				m = Message.STATUS;
			} else if (AisMsgIdHeader.STATUS_RQ.equals(id)) {
				m = Message.STATUS_RQ;
			} else if (AisMsgIdHeader.STUN_RQ.equals(id)) {
				m = Message.STUN_RQ;
			} else if (AisMsgIdHeader.TALKTHROUGH.equals(id)) {
				m = Message.TALKTHROUGH;
			}
			return m;
		}

		private Message(final String id) {
			this.id = id;
		}
		
		/**
		 * This is the string AisMsgId writes as the first token of the header body.
		 */
		public String getId() {
			return id;
		}
	};	

	/**
	 * Returns the message identifier as defined in the ENUM {@link Message} in the
	 * header.
	 * 
	 * @return the message identifier.
	 */
	public Message getMessage();

	/**
	 * Set the message identifier in the header to the new value.
	 * 
	 * @param message
	 *            - the new message identifier.
	 * @throws IllegalArgumentException
	 *             if the message identifier is not specified.
	 */
	public void setMessage(Message message);
		
}
