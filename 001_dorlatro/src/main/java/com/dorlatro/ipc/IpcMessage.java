package com.dorlatro.ipc;

import java.io.IOException;

/**
 * A message exchanged over an IPC topic.
 * Every message knows how to render itself to and from its byte array representation.
 *
 */
public interface IpcMessage {

	/**
	 * Returns the byte array representation of this message.
	 *
	 * @return The byte array representation of this message.
	 * @throws IOException Thrown if there was an error.
	 */
	byte[] toByteArray() throws IOException;

	/**
	 * Initializes this message from its byte array representation.
	 *
	 * @param data The byte array representation of this message.
	 * @throws IOException Thrown if there was an error.
	 */
	void fromByteArray(byte[] data) throws IOException;
}
