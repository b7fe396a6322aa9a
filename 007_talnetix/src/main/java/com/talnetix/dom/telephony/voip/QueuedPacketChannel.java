package com.talnetix.dom.telephony.voip;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the packet channels whose receivers queue the sniffer packets they get.
 * RTP packets matching no source or destination filter are dropped as they are taken.
 *
 */
public abstract class QueuedPacketChannel implements PacketChannel {
	private static Logger logger = LoggerFactory.getLogger("com.talnetix.dom.telephony.voip");

	private static final int MAX_QUEUED_PACKETS = 10000;

	private LinkedBlockingQueue<byte[]> packetQueue = new LinkedBlockingQueue<byte[]>(MAX_QUEUED_PACKETS);
	private Set<InetSocketAddress> sourceFilters = ConcurrentHashMap.newKeySet();
	private Set<InetSocketAddress> destinationFilters = ConcurrentHashMap.newKeySet();

	private static InetSocketAddress getAddress(byte[] packet, int offset) {
		try {
			InetAddress address = InetAddress.getByAddress(new byte[] {
					packet[offset], packet[offset + 1], packet[offset + 2], packet[offset + 3] });
			return new InetSocketAddress(address, ((packet[offset + 4] & 0xFF) << 8) | (packet[offset + 5] & 0xFF));
		} catch (java.net.UnknownHostException e) {
			return null;
		}
	}

	/**
	 * Queue a received sniffer packet.
	 *
	 * @param packet packet bytes, header included
	 */
	public void putMessage(byte[] packet) {
		if (packet.length < Packet.PAYLOAD_OFFSET || packet.length > NetworkConnector.PACKET_BUFFER_SIZE) {
			logger.error("Dropping sniffer packet of " + packet.length + " bytes");
			return;
		}
		if (!packetQueue.offer(packet)) {
			logger.warn("Sniffer packet queue full, dropping a packet");
		}
	}

	@Override
	public ByteBuffer getPacket(ByteBuffer buffer) {
		byte[] packet = packetQueue.poll();
		// filtered as taken, so the SIP packets ahead in the queue have set up their RTP routes
		while (packet != null && packet[2] == Packet.RTP
				&& !destinationFilters.contains(getAddress(packet, 3))
				&& !sourceFilters.contains(getAddress(packet, 9))) {
			packet = packetQueue.poll();
		}
		if (packet == null) {
			return null;
		}
		buffer.clear();
		buffer.put(packet);
		buffer.flip();
		return buffer;
	}

	@Override
	public void close() {
		packetQueue.clear();
	}

	@Override
	public void addRtpSourceFilter(InetSocketAddress source) {
		sourceFilters.add(source);
	}

	@Override
	public void removeRtpSourceFilter(InetSocketAddress source) {
		sourceFilters.remove(source);
	}

	@Override
	public void addRtpDestinationFilter(InetSocketAddress destination) {
		destinationFilters.add(destination);
	}

	@Override
	public void removeRtpDestinationFilter(InetSocketAddress destination) {
		destinationFilters.remove(destination);
	}
}
