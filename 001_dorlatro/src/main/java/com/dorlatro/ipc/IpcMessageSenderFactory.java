package com.dorlatro.ipc;

import com.dorlatro.ipc.broker.embedded.EmbeddedIpcMessageSender;
import com.dorlatro.ipc.broker.kafka.KafkaIpcMessageSender;

import java.net.URI;

/**
 * Factory class responsible for creating specific implementations of message senders.
 * The implementation is chosen by the scheme of the supplied broker URI.
 * 
 *
 */
public class IpcMessageSenderFactory {

	public static final String SCHEME_KAFKA = "kafka";
	public static final String SCHEME_EMBEDDED = "embedded";
	
	/**
	 * An IPC message sender factory method returning an IPC message sender of IPC class appropriate for 
	 * to the specific IPC scheme used in the IPC URI as per {@link IpcMessageSenderFactory#getSender(URI, String, String, String)}
	 * method with no source tag (null).
	 * 
	 * @param ipcUri		IPC broker configuration. 
	 * @param ipcTopic		Topic the sender sends messages to.
	 * @param ipcClientId	Client IPC identifier of the sender.
	 * @return				Appropriately configured IPC broker connection.
	 * @throws IpcException 
	 */
	public IpcMessageSender getSender(URI ipcUri, String ipcTopic, String ipcClientId) throws IpcException {
		// A null source tag leaves the sender without a default origin tag.
		return getSender(ipcUri, ipcTopic, ipcClientId, null);
	}
	
	/**
	 * An IPC message sender factory method returning an IPC message sender of IPC class appropriate for 
	 * to the specific IPC scheme used in the IPC URI.
	 * 
	 * @param ipcUri		IPC broker configuration. 
	 * @param ipcTopic		Topic the sender sends messages to.
	 * @param ipcClientId	Client IPC identifier of the sender.
	 * @param ipcSourceTag	Default message origin tag used for this sender when one isn't supplied as part of the
	 * 						subsequent route/send methods
	 * @return				Appropriately configured IPC broker connection.
	 * @throws IpcException 
	 */
	public IpcMessageSender getSender(URI ipcUri, String ipcTopic, String ipcClientId, String ipcSourceTag) throws IpcException {
		if (ipcUri == null) {
			throw new IllegalArgumentException("Unspecified IPC URI");
		}
		if (ipcTopic == null || ipcTopic.isEmpty()) {
			throw new IllegalArgumentException("Unspecified IPC topic");
		}
		// kafka needs host, port and client ID but, unlike receivers, no group ID. embedded uses
		// only the topic and ignores the client ID and source tag.
		String ipcScheme = ipcUri.getScheme();
		if (SCHEME_KAFKA.equals(ipcScheme)) {
			if (ipcUri.getHost() == null) {
				throw new IllegalArgumentException("Unspecified host in IPC URI");
			}
			// URI.getPort returns -1 when the URI gives no port.
			if (ipcUri.getPort() < 0) {
				throw new IllegalArgumentException("Unspecified port in IPC URI");
			}
			if (ipcClientId == null || ipcClientId.isEmpty()) {
				throw new IllegalArgumentException("Unspecified IPC client ID");
			}
			return new KafkaIpcMessageSender(ipcUri.getHost(), ipcUri.getPort(), ipcClientId, ipcTopic, ipcSourceTag);
		}
		else if (SCHEME_EMBEDDED.equals(ipcScheme)) {
			return new EmbeddedIpcMessageSender(ipcTopic);
		}
		// Other schemes, or a URI with no scheme, are rejected.
		throw new IpcException("Unsupported IPC broker type: " + ipcScheme);
	}
}
