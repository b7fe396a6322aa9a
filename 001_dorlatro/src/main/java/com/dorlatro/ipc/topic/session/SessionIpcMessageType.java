package com.dorlatro.ipc.topic.session;

/**
 * Type of a session IPC message: the life cycle of a recording session.
 *
 */
public enum SessionIpcMessageType {
	ANNOUNCEMENT(0x01),
	START(0x02),
	UPDATE(0x03),
	END(0x04);

	static public SessionIpcMessageType valueOf(int value) {
		for (SessionIpcMessageType e : values()) {
			if (e.value == value) {
				return e;
			}
		}
		throw new IllegalArgumentException("Invalid value: " + value);
	}

	private final int value;
	SessionIpcMessageType(int value) {
		this.value = value;
	}

	public int value() {
		return value;
	}
}
