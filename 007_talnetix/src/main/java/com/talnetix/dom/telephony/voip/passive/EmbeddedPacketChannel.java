package com.talnetix.dom.telephony.voip.passive;

import com.talnetix.dom.telephony.TelephonyProviderException;
import com.talnetix.dom.telephony.voip.NetworkConnector;
import com.talnetix.dom.telephony.voip.Packet;
import com.talnetix.dom.telephony.voip.QueuedPacketChannel;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The embedded sniffer: reads captured Ethernet frames (pcap format) of the LAN port,
 * replays them at their captured pace and turns the IPv4 UDP/TCP ones carrying
 * SIP or RTP into sniffer packets. The frames come from the capture file the
 * capture of the LAN port writes (pcapFileName).
 *
 */
class EmbeddedPacketChannel extends QueuedPacketChannel {
	private static Logger logger = LoggerFactory.getLogger("com.talnetix.dom.telephony.sniffer");

	private static final int PCAP_MAGIC = 0xa1b2c3d4;
	private static final int LINKTYPE_ETHERNET = 1;

	private String lanPort;
	private String filter;
	private int maxPackets;
	private boolean traceSignalling;
	private String pcapFileName;
	private volatile boolean open;
	private Thread reader;

	/**
	 * @param lanPort LAN port captured
	 * @param filter capture filter of the LAN port's capture
	 * @param maxPackets packets to read, -1 for all
	 * @param traceSignalling log the SIP packets found
	 * @param pcapFileName capture file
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
		if (pcapFileName == null || pcapFileName.isEmpty()) {
			throw new TelephonyProviderException("No capture file for LAN port " + lanPort);
		}
		final InputStream in;
		try {
			in = new FileInputStream(pcapFileName);
		} catch (IOException e) {
			throw new TelephonyProviderException("Cannot open capture " + pcapFileName + " of " + lanPort, e);
		}
		logger.info("Embedded sniffer reading " + pcapFileName + " of " + lanPort + ", filter: " + filter);
		open = true;
		reader = new Thread("Sniffer Provider Embedded Capture") {
			public void run() {
				try {
					readCapture(new DataInputStream(in));
				} catch (IOException e) {
					logger.error("Capture " + pcapFileName + " failed", e);
				} finally {
					try {
						in.close();
					} catch (IOException e) {
						logger.debug("Closing capture", e);
					}
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
	}

	private void readCapture(DataInputStream in) throws IOException {
		byte[] globalHeader = new byte[24];
		in.readFully(globalHeader);
		ByteBuffer gh = ByteBuffer.wrap(globalHeader);
		if (gh.getInt(0) != PCAP_MAGIC) {
			gh.order(ByteOrder.LITTLE_ENDIAN);
			if (gh.getInt(0) != PCAP_MAGIC) {
				throw new IOException("Not a pcap capture");
			}
		}
		if (gh.getInt(20) != LINKTYPE_ETHERNET) {
			throw new IOException("Not an Ethernet capture: link type " + gh.getInt(20));
		}
		long lastTime = -1;
		int cnt = 0;
		byte[] recordHeader = new byte[16];
		while (open && (maxPackets < 0 || cnt < maxPackets)) {
			try {
				in.readFully(recordHeader);
			} catch (EOFException e) {
				logger.info("End of capture " + pcapFileName + " after " + cnt + " frames");
				return;
			}
			ByteBuffer rh = ByteBuffer.wrap(recordHeader).order(gh.order());
			long time = rh.getInt(0) * 1000L + rh.getInt(4) / 1000;
			byte[] frame = new byte[rh.getInt(8)];
			in.readFully(frame);
			cnt++;
			if (lastTime >= 0 && time > lastTime) {
				try {
					Thread.sleep(Math.min(time - lastTime, 1000));
				} catch (InterruptedException e) {
					return;
				}
			}
			lastTime = time;
			byte[] packet = toSnifferPacket(frame);
			if (packet != null) {
				putMessage(packet);
			}
		}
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
		open = false;
		if (reader != null) {
			reader.interrupt();
		}
		super.close();
	}
}
