package com.talnetix.dom.telephony.voip;

import com.talnetix.dom.telephony.TelephonyProviderException;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

/**
 * A source of sniffer packets (see {@link Packet} for their layout).
 * RTP packets are only delivered for the sources and destinations added as filters.
 *
 */
public interface PacketChannel {

	/**
	 * Start receiving packets.
	 */
	void open() throws TelephonyProviderException;

	/**
	 * Stop receiving packets and release the channel's resources.
	 */
	void close();

	/**
	 * Copy the next received packet into buffer, without waiting.
	 *
	 * @param buffer buffer of {@link NetworkConnector#PACKET_BUFFER_SIZE} bytes
	 * @return buffer holding a packet, or null when no packet is waiting
	 * @throws TelephonyProviderException when the channel failed
	 */
	ByteBuffer getPacket(ByteBuffer buffer) throws TelephonyProviderException;

	void addRtpSourceFilter(InetSocketAddress source);

	void removeRtpSourceFilter(InetSocketAddress source);

	void addRtpDestinationFilter(InetSocketAddress destination);

	void removeRtpDestinationFilter(InetSocketAddress destination);
}
