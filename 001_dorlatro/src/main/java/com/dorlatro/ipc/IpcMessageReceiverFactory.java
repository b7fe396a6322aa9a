package com.dorlatro.ipc;

import com.dorlatro.ipc.broker.embedded.EmbeddedIpcMessageReceiver;
import com.dorlatro.ipc.broker.kafka.KafkaIpcMessageReceiver;

import java.net.URI;

/**
 * Factory class responsible for creating specific implementations of message receivers.
 * The implementation is chosen by the scheme of the supplied broker URI.
 * 
 *
 */
public class IpcMessageReceiverFactory {

	public static final String SCHEME_KAFKA = "kafka";
	public static final String SCHEME_EMBEDDED = "embedded";
	
	/**
	 * An IPC message receiver factory method returning a message receiver of IPC class appropriate for 
	 * to the specific IPC scheme used in the IPC URI.
	 * 
	 * @param ipcUri		IPC consumer configuration. 
	 * @param ipcTopic		Topic the receiver picks up messages from.
	 * @param ipcClientId	Consumer IPC identifier used to distinguish between multiple consumers of the same IPC group.
	 * @param ipcGroupId	Group IPC identifier allows for multiple consumers to balance the load of events from
	 * 						the back end.
	 * @return				Appropriately configured IPC broker connection.
	 * @throws IpcException 
	 */
	public IpcMessageReceiver getReceiver(URI ipcUri, String ipcTopic, String ipcClientId, String ipcGroupId) throws IpcException {
		if (ipcUri == null) {
			throw new IllegalArgumentException("Unspecified IPC URI");
		}
		if (ipcTopic == null || ipcTopic.isEmpty()) {
			throw new IllegalArgumentException("Unspecified IPC topic");
		}
		// The scheme picks the broker. kafka needs host, port, client ID and group ID; embedded
		// uses only the topic.
		String ipcScheme = ipcUri.getScheme();
		if (SCHEME_KAFKA.equals(ipcScheme)) {
			if (ipcUri.getHost() == null) {
				throw new IllegalArgumentException("Unspecified host in IPC URI");
			}
			// URI.getPort returns -1 when no port is given, so a kafka URI with only a host is
			// rejected.
			if (ipcUri.getPort() < 0) {
				throw new IllegalArgumentException("Unspecified port in IPC URI");
			}
			if (ipcClientId == null || ipcClientId.isEmpty()) {
				throw new IllegalArgumentException("Unspecified IPC client ID");
			}
			if (ipcGroupId == null || ipcGroupId.isEmpty()) {
				throw new IllegalArgumentException("Unspecified IPC group ID");
			}
			return new KafkaIpcMessageReceiver(ipcUri.getHost(), ipcUri.getPort(), ipcClientId, ipcGroupId, ipcTopic);
		}
		else if (SCHEME_EMBEDDED.equals(ipcScheme)) {
			return new EmbeddedIpcMessageReceiver(ipcTopic);
		}
		// Any other scheme ends here, including a URI with no scheme, whose getScheme is null.
		throw new IpcException("Unsupported IPC broker type: " + ipcScheme);
	}
}
