package com.talnetix.dom.telephony.voip;

/**
 * Processes the network packets a {@link NetworkConnector} routes to it.
 *
 */
public interface PacketProcessor {

	/**
	 * Process one packet.
	 *
	 * @param packet sniffer packet
	 */
	void processPacket(Packet packet);
}
