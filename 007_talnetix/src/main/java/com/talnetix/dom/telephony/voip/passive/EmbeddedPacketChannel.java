package com.talnetix.dom.telephony.voip.passive;

import com.talnetix.dom.telephony.TelephonyProviderException;
import com.talnetix.dom.telephony.voip.NetworkConnector;
import com.talnetix.dom.telephony.voip.Packet;
import com.talnetix.dom.telephony.voip.QueuedPacketChannel;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.pcap4j.core.BpfProgram.BpfCompileMode;
import org.pcap4j.core.NotOpenException;
import org.pcap4j.core.PcapHandle;
import org.pcap4j.core.PcapNativeException;
import org.pcap4j.core.PcapNetworkInterface.PromiscuousMode;
import org.pcap4j.core.Pcaps;
import org.pcap4j.packet.namednumber.DataLinkType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The embedded sniffer: captures the Ethernet frames of the LAN port live through
 * libpcap with the capture filter, or replays the capture file (pcapFileName) at its
 * captured pace with the same filter, and turns the IPv4 UDP/TCP frames carrying
 * SIP or RTP into sniffer packets.
 *
 */
class EmbeddedPacketChannel extends QueuedPacketChannel {
	private static Logger logger = LoggerFactory.getLogger("com.talnetix.dom.telephony.sniffer");

	private String lanPort;
	private String filter;
	private int maxPackets;
	private boolean traceSignalling;
	private String pcapFileName;
	private PcapHandle handle;
	private long lastTime = -1;

	/**
	 * @param lanPort LAN port captured
	 * @param filter capture filter (libpcap syntax)
	 * @param maxPackets packets to read, -1 for all
	 * @param traceSignalling log the SIP packets found
	 * @param pcapFileName capture file read instead of the LAN port, or null
	 */
	public EmbeddedPacketChannel(String lanPort, String filter, int maxPackets, boolean traceSignalling, String pcapFileName) {
		this.lanPort = lanPort;
		this.filter = filter;
		this.maxPackets = maxPackets;
		this.traceSignalling = traceSignalling;
		this.pcapFileName = pcapFileName;
	}

	@Override
	public void open() throws TelephonyProviderException {
		final boolean live = pcapFileName == null || pcapFileName.isEmpty();
		final String source = live ? "LAN port " + lanPort : "capture " + pcapFileName;
		try {
			handle = live ? new PcapHandle.Builder(lanPort).snaplen(65536).promiscuousMode(PromiscuousMode.PROMISCUOUS).timeoutMillis(100).build()
					: Pcaps.openOffline(pcapFileName);
			if (!DataLinkType.EN10MB.equals(handle.getDlt())) {
				handle.close();
				throw new TelephonyProviderException("Not an Ethernet " + source + ": " + handle.getDlt());
			}
			handle.setFilter(filter, BpfCompileMode.OPTIMIZE);
		} catch (PcapNativeException | NotOpenException | LinkageError e) {
			throw new TelephonyProviderException("Cannot capture " + source, e);
		}
		logger.info("Embedded sniffer reading " + source + ", filter: " + filter);
		Thread reader = new Thread(() -> {
			try {
				handle.loop(maxPackets, (byte[] frame) -> {
					long time = handle.getTimestamp().getTime();
					if (!live && lastTime >= 0 && time > lastTime) {
						try {
							Thread.sleep(Math.min(time - lastTime, 1000));
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
						}
					}
					lastTime = time;
					byte[] packet = toSnifferPacket(frame);
					if (packet != null) {
						putMessage(packet);
					}
				});
				logger.info("End of " + source);
			} catch (InterruptedException e) {
				logger.debug("Capture of " + source + " closed");
			} catch (PcapNativeException | NotOpenException e) {
				logger.error("Capture of " + source + " failed", e);
			}
		}, "Sniffer Provider Embedded Capture");
		reader.setDaemon(true);
		reader.start();
	}

	private static boolean isSip(byte[] frame, int offset, int len) {
		String start = new String(frame, offset, Math.min(len, 16), StandardCharsets.US_ASCII);
		if (start.startsWith("SIP/2.0")) {
			return true;
		}
		int sp = start.indexOf(' ');
		return sp > 2 && start.substring(0, sp).matches("[A-Z]+") && new String(frame, offset, len, StandardCharsets.US_ASCII).contains(" SIP/2.0\r\n");
	}

	/**
	 * @return the sniffer packet of an Ethernet frame, or null if it holds no SIP or RTP
	 */
	private byte[] toSnifferPacket(byte[] frame) {
		ByteBuffer b = ByteBuffer.wrap(frame);
		int ip = 14;
		if (frame.length < ip + 20) {
			return null;
		}
		int etherType = b.getShort(12) & 0xFFFF;
		if (etherType == 0x8100) {
			etherType = b.getShort(16) & 0xFFFF;
			ip += 4;
		}
		if (etherType != 0x0800 || (frame[ip] >> 4) != 4) {
			return null;
		}
		// no fragments
		if ((b.getShort(ip + 6) & 0x3FFF) != 0) {
			return null;
		}
		int ipLen = Math.min(b.getShort(ip + 2) & 0xFFFF, frame.length - ip);
		int transport = ip + (frame[ip] & 0x0F) * 4;
		int protocol = frame[ip + 9];
		int payload;
		if (protocol == 17) {
			payload = transport + 8;
		} else if (protocol == 6) {
			payload = transport + ((frame[transport + 12] >> 4) & 0x0F) * 4;
		} else {
			return null;
		}
		int len = ip + ipLen - payload;
		if (len <= 0 || Packet.PAYLOAD_OFFSET + len > NetworkConnector.PACKET_BUFFER_SIZE) {
			return null;
		}
		byte type;
		if (isSip(frame, payload, len)) {
			type = Packet.SIP;
			if (traceSignalling) {
				logger.info("Captured SIP:\n" + new String(frame, payload, len, StandardCharsets.US_ASCII));
			}
		} else if (protocol == 17 && len >= 12 && ((frame[payload] >> 6) & 0x03) == 2) {
			type = Packet.RTP;
		} else {
			return null;
		}
		ByteBuffer p = ByteBuffer.allocate(Packet.PAYLOAD_OFFSET + len);
		p.putShort((short) (Packet.PAYLOAD_OFFSET + len));
		p.put(type);
		p.put(frame, ip + 16, 4);
		p.put(frame, transport + 2, 2);
		p.put(frame, ip + 12, 4);
		p.put(frame, transport, 2);
		p.put(frame, payload, len);
		return p.array();
	}

	@Override
	public void close() {
		if (handle != null) {
			try {
				handle.breakLoop();
			} catch (NotOpenException e) {
				logger.debug("Capture closed", e);
			}
			handle.close();
		}
		super.close();
	}
}
