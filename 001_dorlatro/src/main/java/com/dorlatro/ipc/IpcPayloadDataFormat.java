package com.dorlatro.ipc;

/**
 * Format of the data carried in an IPC message payload.
 *
 */
public enum IpcPayloadDataFormat {
	RAW(0x01),
	XML(0x02),
	JSON(0x03);

	static public IpcPayloadDataFormat valueOf(int value) {
		for (IpcPayloadDataFormat e : values()) {
			if (e.value == value) {
				return e;
			}
		}
		throw new IllegalArgumentException("Invalid value: " + value);
	}

	private final int value;
	IpcPayloadDataFormat(int value) {
		this.value = value;
	}

	public int value() {
		return value;
	}
}
