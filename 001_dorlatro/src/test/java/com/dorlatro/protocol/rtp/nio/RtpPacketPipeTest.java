package com.dorlatro.protocol.rtp.nio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.dorlatro.protocol.rtp.RtpPacket;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.List;

import org.junit.Assume;
import org.junit.Test;

/**
 * P2: RTP travels between the project's own pipes over UDP unicast and TCP on
 * loopback, and over multicast on the test host; the channel re-orders it.
 */
public class RtpPacketPipeTest {

	private static final long TIMEOUT = 5000;

	private static int freePort(String host) throws IOException {
		try (DatagramSocket s = new DatagramSocket(0, InetAddress.getByName(host))) {
			return s.getLocalPort();
		}
	}

	private static RtpPacket packet(int seqNo) {
		RtpPacket p = new RtpPacket();
		p.setPayloadType(8);
		p.setSequenceNumber(seqNo);
		p.setTimeStamp(seqNo * 160L);
		p.setSsrcIdentifier(77);
		p.setPayload(new byte[] { (byte) seqNo, 1, 2, 3 });
		return p;
	}

	/** Collects what a pipe or channel hands out. */
	static class Collector implements RtpPacketListener {
		final List<RtpPacket> packets = new ArrayList<RtpPacket>();

		public void handleRtpPacket(RtpPacket rtpPacket) {
			packets.add(rtpPacket);
		}

		String seqNos() {
			StringBuilder sb = new StringBuilder();
			for (RtpPacket p : packets) {
				sb.append(p.getSequenceNumber()).append(' ');
			}
			return sb.toString().trim();
		}
	}

	private static void readUntil(RtpPacketPipe pipe, Collector c, int count) throws Exception {
		long end = System.currentTimeMillis() + TIMEOUT;
		while (c.packets.size() < count && System.currentTimeMillis() < end) {
			pipe.read();
			Thread.sleep(5);
		}
	}

	@Test
	public void udpUnicastChannelReordersPackets() throws Exception {
		InetSocketAddress rxAddress = new InetSocketAddress("127.0.0.1", freePort("127.0.0.1"));
		InetSocketAddress txAddress = new InetSocketAddress("127.0.0.1", freePort("127.0.0.1"));
		RtpPacketDatagramPipe rxPipe = new RtpPacketDatagramPipe(rxAddress);
		RtpPacketDatagramPipe txPipe = new RtpPacketDatagramPipe(txAddress, rxAddress);
		RtpPacketChannel channel = new RtpPacketChannel(rxPipe);
		Collector c = new Collector();
		channel.setRtpPacketListener(c);
		channel.setRtpJitterBufferSize(3);
		try {
			channel.open();
			txPipe.open();
			for (int s : new int[] { 100, 102, 101, 104, 103, 105 }) {
				assertEquals(1, txPipe.send(packet(s)));
			}
			long end = System.currentTimeMillis() + TIMEOUT;
			while (channel.getReadPacketCnt() < 6 && System.currentTimeMillis() < end) {
				channel.read();
				Thread.sleep(5);
			}
			channel.flush();
			assertEquals("100 101 102 103 104 105", c.seqNos());
			assertEquals(txAddress, c.packets.get(0).getPacketHeader().getFromSocketAddress());
			assertEquals(rxAddress, c.packets.get(0).getPacketHeader().getToSocketAddress());
		} finally {
			channel.close();
			txPipe.close();
		}
	}

	@Test
	public void tcpPipesFrameEachPacket() throws Exception {
		InetSocketAddress serverAddress = new InetSocketAddress("127.0.0.1", freePort("127.0.0.1"));
		InetSocketAddress clientAddress = new InetSocketAddress("127.0.0.1", freePort("127.0.0.1"));
		RtpPacketServerSocketPipe server = new RtpPacketServerSocketPipe(serverAddress);
		RtpPacketSocketPipe client = new RtpPacketSocketPipe(clientAddress, serverAddress);
		RtpPacketPipe accepted = null;
		try {
			server.open();
			client.open();
			accepted = server.accept();
			assertNotNull(accepted);
			Collector c = new Collector();
			accepted.setRtpPacketListener(c);
			for (int s = 1; s <= 3; s++) {
				assertEquals(1, client.send(packet(s), serverAddress));
			}
			assertEquals(0, client.send(packet(9), clientAddress));
			readUntil(accepted, c, 3);
			assertEquals("1 2 3", c.seqNos());
			assertEquals(4, c.packets.get(2).getPayload().length);
			assertEquals(clientAddress, c.packets.get(0).getPacketHeader().getFromSocketAddress());
		} finally {
			client.close();
			if (accepted != null) {
				accepted.close();
			}
			server.close();
		}
	}

	@Test
	public void udpMulticastOnTestHost() throws Exception {
		String hostAddress = System.getProperty("test.host.address");
		Assume.assumeTrue("needs the test host (build-and-test.sh)", hostAddress != null && !hostAddress.isEmpty());
		NetworkInterface nif = NetworkInterface.getByInetAddress(InetAddress.getByName(hostAddress));
		assertNotNull(nif);
		InetSocketAddress group = new InetSocketAddress("239.77.0.1", freePort(hostAddress));
		RtpPacketDatagramPipe rxPipe = new RtpPacketDatagramPipe(group, nif);
		RtpPacketDatagramPipe txPipe = new RtpPacketDatagramPipe(new InetSocketAddress(hostAddress, freePort(hostAddress)));
		Collector c = new Collector();
		rxPipe.setRtpPacketListener(c);
		try {
			rxPipe.open();
			txPipe.open();
			for (int s = 7; s <= 8; s++) {
				assertEquals(1, txPipe.send(packet(s), group));
			}
			readUntil(rxPipe, c, 2);
			assertEquals("7 8", c.seqNos());
			assertEquals(group, c.packets.get(0).getPacketHeader().getToSocketAddress());
		} finally {
			rxPipe.close();
			txPipe.close();
		}
	}
}
