package com.dorlatro.ipc.topic.session;

/**
 * Type of a media IPC message: the life cycle and content of a session's media stream.
 *
 */
public enum MediaIpcMessageType {
	AUDIO_STREAM_START(0x01),
	AUDIO_SEGMENT(0x02),
	AUDIO_GAP(0x03),
	DATA_STREAM_START(0x04),
	DATA_EVENT(0x05),
	STREAM_END(0x06);

	static public MediaIpcMessageType valueOf(int value) {
		for (MediaIpcMessageType e : values()) {
			if (e.value == value) {
				return e;
			}
		}
		throw new IllegalArgumentException("Invalid value: " + value);
	}

	private final int value;
	MediaIpcMessageType(int value) {
		this.value = value;
	}

	public int value() {
		return value;
	}
}
