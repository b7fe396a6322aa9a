package com.talnetix.dom.telephony.voip;

import com.talnetix.dom.telephony.TelephonyProviderException;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Network Connector is a general purpose network packet processor.
 *
 */
public abstract class NetworkConnector {

	/**
	 * Initialize Network Connector.
	 *
	 * @throws TelephonyProviderException if there is a problem with packet channel.
	 */
	public NetworkConnector() throws TelephonyProviderException {
		logger.info("Network Connector starting.");
		this.sipProcessor = null;
		this.h323Processor = null;
		// Both maps use access order, so each get() in processPackets moves that address to the
		// end. Iteration then runs from the least recently matched address to the most recent.
		// containsKey does not change the order.
		this.rtpSourceProcessorMap = new LinkedHashMap(200, 0.75f, true);
		this.rtpDestinationProcessorMap = new LinkedHashMap(200, 0.75f, true);
		// This abstract call runs inside the superclass constructor, before any subclass field
		// initialisers. An implementation must not rely on its own fields. A null list fails
		// construction; every channel in the list is opened in list order.
		this.packetChannelList = createPacketChannels();

		// Check packet channel.
		if (this.packetChannelList != null) {
			// Open packet channel.
			Iterator i = this.packetChannelList.iterator();
			while(i.hasNext()) {
				PacketChannel pc = (PacketChannel) i.next();
				pc.open();
			}
			logger.info("Network Connector is ready.");
		}
		else
			throw new TelephonyProviderException("Packet channel failed.");
	}

	/**
	 * Shutdown and clean up Network Connector.
	 */
	public void shutdown() {
		// Clear source processors.
		if (!this.rtpSourceProcessorMap.isEmpty()) {
			// Every registered source filter is removed from every channel before the map is
			// cleared. Registered processors are dropped without being told.
			InetSocketAddress source = null;
			Iterator itr = this.rtpSourceProcessorMap.keySet().iterator();
			while (itr.hasNext()) {
				source = (InetSocketAddress) itr.next();
				if (this.packetChannelList != null) {
					Iterator i = this.packetChannelList.iterator();
					while(i.hasNext()) {
						PacketChannel pc = (PacketChannel) i.next();
						pc.removeRtpSourceFilter(source);
					}
				}
			}
			rtpSourceProcessorMap.clear();
		}

		// Clear destination processors.
		if (!this.rtpDestinationProcessorMap.isEmpty()) {
			InetSocketAddress destination = null;
			Iterator itr = this.rtpDestinationProcessorMap.keySet().iterator();
			while (itr.hasNext()) {
				destination = (InetSocketAddress) itr.next();
				if (this.packetChannelList != null) {
					Iterator i = this.packetChannelList.iterator();
					while(i.hasNext()) {
						PacketChannel pc = (PacketChannel) i.next();
						pc.removeRtpDestinationFilter(destination);
					}
				}
			}
			rtpDestinationProcessorMap.clear();
		}
		// Processors are cleared before the channels close, so a later processPackets call
		// dispatches nothing. With a null list, it returns immediately.
		this.sipProcessor = null;
		this.h323Processor = null;

		// Close packet channel.
		if (this.packetChannelList != null) {
			Iterator i = this.packetChannelList.iterator();
			while(i.hasNext()) {
				PacketChannel pc = (PacketChannel) i.next();
				pc.close();
			}
		}
	}

	/**
	 * Process network packets.
	 */
	public void processPackets() {

		// Check packet channel.
		if (this.packetChannelList == null)
			return;

		Packet packet = null;
		ByteBuffer buffer = null;

		// Read packets from channel.
		Iterator i = this.packetChannelList.iterator();
		while(i.hasNext()) {
			PacketChannel pc = (PacketChannel) i.next();
			while (true) {
				// A new buffer is allocated for every read because a Packet keeps the buffer it
				// wraps. Reusing one buffer would change packets already handed to processors.
				// Each read can hold at most 3072 bytes.
				buffer = ByteBuffer.allocate(PACKET_BUFFER_SIZE);
				try {
					// Each channel is drained until it returns null or throws, then the next
					// channel is read. A read error does not stop the other channels.
					if (pc.getPacket(buffer) == null)
						break;
				}
				catch (TelephonyProviderException e) {
					logger.error("Problem reading packets from channel.", e);
					break; // while true
				}
				packet = new Packet(buffer);
				packet.fromRaw();

				// Is packet valid?
				if (!packet.isValid()) {
					logger.error("Rejecting an invalid packet.");
					// An invalid packet is skipped, and reading continues on the same channel.
					continue; // while
				}

				// If SIP packet then pass to SIP packet processor.
				if (packet.getPayloadType() == Packet.SIP) {
					// SIP packets are dropped when no SIP processor is set. The same applies to
					// H.323 below.
					if (this.sipProcessor != null)
						this.sipProcessor.processPacket(packet);
					continue; // while
				}

				// If H.323 packet then pass to H.323 packet processor.
				if (packet.getPayloadType() == Packet.H323) {
					if (this.h323Processor != null)
						this.h323Processor.processPacket(packet);
					continue; // while
				}

				// If not RTP, then should not happen.
				if (packet.getPayloadType() != Packet.RTP) {
					if (packet.getPayloadType() == Packet.HEARTBEAT) {
						logger.error("Heartbeat should not get here");
						continue;
					}
					logger.error("Rejecting " + packet.toString());
					continue; // while
				}

				// Packet is an RTP packet.

				// Check and invoke processors for source.
				if (!this.rtpSourceProcessorMap.isEmpty()) {
					// An RTP packet whose source and destination are both registered reaches both
					// lists, source processors first. Processors run in the order they were added.
					InetSocketAddress socketAddress = packet.getSource();
					LinkedList processorsList = (LinkedList) this.rtpSourceProcessorMap.get(socketAddress);
					if (processorsList != null) {
						Iterator itr = processorsList.listIterator();
						while (itr.hasNext()) {
							PacketProcessor processor = (PacketProcessor) itr.next();
							// A processor must not add or remove processors for this same address
							// while it runs. The LinkedList iterator fails on such a change.
							processor.processPacket(packet);
						}
					}
				}

				// Check and invoke processors for destination.
				if (!this.rtpDestinationProcessorMap.isEmpty()) {
					InetSocketAddress socketAddress = packet.getDestination();
					LinkedList processorsList =
						(LinkedList) this.rtpDestinationProcessorMap.get(socketAddress);
					if (processorsList != null) {
						Iterator itr = processorsList.listIterator();
						while (itr.hasNext()) {
							PacketProcessor processor = (PacketProcessor) itr.next();
							processor.processPacket(packet);
						}
					}
				}
			}
		}
	}

	/**
	 * Add SIP packets processor.
	 * SIP packet processor will process all SIP packets.
	 *
	 * @param   processor SIP packet processor
	 * @return  SIP packet processor
	 */
	public PacketProcessor addSipProcessor(PacketProcessor processor) {
		// Only one SIP processor is kept. A new one replaces the old one, and null disables SIP
		// dispatch.
		this.sipProcessor = processor;
		return processor;
	}

	/**
	 * Add H.323 packets processor.
	 * H.323 packet processor will process all H.323 packets.
	 *
	 * @param   processor H.323 packet processor
	 * @return  H.323 packet processor
	 */
	public PacketProcessor addH323Processor(PacketProcessor processor) {
		this.h323Processor = processor;
		return processor;
	}

	/**
	 * Add an RTP source processor. Source processor will process
	 * a pool of packets with same SOURCE socket address.
	 *
	 * @param source IPv4 address of the socket <b>source</b> to process its packets
	 * @param processor RTP packet processor to process packets
	 * @return  RTP packet processor that is added, or null if source is null
	 */
	public PacketProcessor addRtpSourceProcessor(InetSocketAddress source,
			PacketProcessor processor) {
		// Channel filters are added only for the first processor of an address. Adding the same
		// processor twice makes it run twice per packet.
		if (source == null)
			return null;
		LinkedList processorsList = null;
		if (this.rtpSourceProcessorMap.containsKey(source)) {
			processorsList = (LinkedList) this.rtpSourceProcessorMap.get(source);
		}
		else { // New source.
			// Add readers filters.
			if (this.packetChannelList != null) {
				Iterator i = this.packetChannelList.iterator();
				while(i.hasNext()) {
					PacketChannel pc = (PacketChannel) i.next();
					pc.addRtpSourceFilter(source);
				}
			}
			processorsList = new LinkedList();
			this.rtpSourceProcessorMap.put(source, processorsList);
		}
		processorsList.addLast(processor);
		return processor;
	}

	/**
	 * Remove a previously added RTP source processor.
	 *
	 * @param   source IPv4 address of the socket <b>source</b> already registered
	 * @param   processor RTP packet processor to remove
	 * @return  the given RTP packet processor, or null if source is null
	 */
	public PacketProcessor removeRtpSourceProcessor(InetSocketAddress source,
			PacketProcessor processor) {
		if (source == null)
			return null;
		LinkedList processorsList = null;
		if (this.rtpSourceProcessorMap.containsKey(source)) {
			processorsList = (LinkedList) this.rtpSourceProcessorMap.get(source);
			// Only the first matching entry is removed. The filters go away only when the last
			// processor for the address is removed. An unregistered address is a no-op that still
			// returns the processor.
			processorsList.remove(processor);
			// Check if there are any more processors listening to this source.
			if (processorsList.isEmpty()) {
				// Remove readers filters.
				if (this.packetChannelList != null) {
					Iterator i = this.packetChannelList.iterator();
					while(i.hasNext()) {
						PacketChannel pc = (PacketChannel) i.next();
						pc.removeRtpSourceFilter(source);
					}
				}
				// Clean up processors map.
				this.rtpSourceProcessorMap.remove(source);
			}
			return processor;
		}
		return processor;
	}

	/**
	 * Add an RTP destination processor. Destination processor will process
	 * a pool of packets with same DESTINATION socket address.
	 *
	 * @param   destination IPv4 address of the socket <b>destination</b>
	 *          to process its packets
	 * @param   processor RTP packet processor to process packets
	 * @return  RTP packet processor that was added, or null if destination is null
	 */
	public PacketProcessor addRtpDestinationProcessor(InetSocketAddress destination,
			PacketProcessor processor) {
		if (destination == null)
			return null;
		LinkedList processorsList = null;
		if (this.rtpDestinationProcessorMap.containsKey(destination)) {
			processorsList = (LinkedList) this.rtpDestinationProcessorMap.get(destination);
		}
		else { // New destination.
			// Add readers filter.
			if (this.packetChannelList != null) {
				Iterator i = this.packetChannelList.iterator();
				while(i.hasNext()) {
					PacketChannel pc = (PacketChannel) i.next();
					pc.addRtpDestinationFilter(destination);
				}
			}
			processorsList = new LinkedList();
			this.rtpDestinationProcessorMap.put(destination, processorsList);
		}
		processorsList.addLast(processor);
		return processor;
	}

	/**
	 * Remove a previously added RTP destination processor.
	 *
	 * @param   destination IPv4 address of the socket <b>destination</b>
	 *          already registered
	 * @param   processor RTP packet processor to remove
	 * @return  the given RTP packet processor, or null if destination is null
	 */
	public PacketProcessor removeRtpDestinationProcessor(
			InetSocketAddress destination, PacketProcessor processor) {
		if (destination == null)
			return null;
		LinkedList processorsList = null;
		if (this.rtpDestinationProcessorMap.containsKey(destination)) {
			processorsList = (LinkedList) this.rtpDestinationProcessorMap.get(destination);
			processorsList.remove(processor);
			// Check if there are any more processors listening to this destination.
			if (processorsList.isEmpty()) {
				// Remove readers filters.
				if (this.packetChannelList != null) {
					Iterator i = this.packetChannelList.iterator();
					while(i.hasNext()) {
						PacketChannel pc = (PacketChannel) i.next();
						pc.removeRtpDestinationFilter(destination);
					}
				}
				// Clean up processors map.
				this.rtpDestinationProcessorMap.remove(destination);
			}
			return processor;
		}
		return processor;
	}

	/**
	 * Provides network specific packet channels.
	 *
	 * @return  Packet channel list
	 * @throws  TelephonyProviderException
	 */
	protected abstract List createPacketChannels()
	throws TelephonyProviderException;

	
	private static Logger logger =
		LoggerFactory.getLogger("com.talnetix.dom.telephony.voip");
	private PacketProcessor sipProcessor;
	private PacketProcessor h323Processor;
	private LinkedHashMap rtpSourceProcessorMap;
	private LinkedHashMap rtpDestinationProcessorMap;
	private List packetChannelList;

	// Max capture packet size
	public static final int PACKET_BUFFER_SIZE = 3072;

}
