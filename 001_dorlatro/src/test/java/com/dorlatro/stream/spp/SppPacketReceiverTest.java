package com.dorlatro.stream.spp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * S4: SPP packets encoded by SppPacketEncoder, sent over UDP on loopback, are read back by
 * SppPacketReceiver and handed to the listeners of their recorder; invalid datagrams and
 * other recorders' packets are skipped.
 */
public class SppPacketReceiverTest {
	private SppPacketReceiver receiver;
	private DatagramSocket sender;

	@After
	public void tearDown() {
		if (receiver != null) receiver.stop();
		if (sender != null) sender.close();
	}

	private static void fill(SppPacket sp, int seqNo, int recorderId) {
		sp.setSeqNo(seqNo);
		sp.setRecorderId(recorderId);
		sp.setChannelNumber(12);
		sp.setStreamId(3);
	}

	private void send(InetSocketAddress to, byte[]... packets) throws Exception {
		int n = 0;
		for (byte[] p : packets) n += p.length;
		byte[] datagram = new byte[n];
		n = 0;
		for (byte[] p : packets) {
			System.arraycopy(p, 0, datagram, n, p.length);
			n += p.length;
		}
		sender.send(new DatagramPacket(datagram, datagram.length, to));
	}

	@Test
	public void encodedPacketsAreReceived() throws Exception {
		sender = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		InetSocketAddress local;
		try (DatagramSocket probe = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			local = (InetSocketAddress) probe.getLocalSocketAddress();
		}
		receiver = new SppPacketReceiver(local);
		final BlockingQueue<SppPacket> received = new LinkedBlockingQueue<SppPacket>();
		receiver.addListener(77, received::add);
		receiver.start();

		SppControlPacket add = new SppControlPacket();
		fill(add, 0, 77);
		add.setStreamAction(SppStreamActionType.ADD);
		add.setCodecName("PCMA");
		SppMediaPacket media = new SppMediaPacket();
		fill(media, 1, 77);
		media.setTimeStamp(1234567890123L);
		media.setMediaSamples(new byte[] { 1, -2, 3, -4, 0x55 });
		SppMediaPacket other = new SppMediaPacket();
		fill(other, 5, 78);
		SppControlPacket remove = new SppControlPacket();
		fill(remove, 2, 77);
		remove.setStreamAction(SppStreamActionType.REMOVE);

		// A truncated packet is skipped, the receiver goes on with the next datagram
		byte[] addBytes = SppPacketEncoder.getBytes(add);
		send(local, java.util.Arrays.copyOf(addBytes, addBytes.length - 1));
		send(local, addBytes);
		// One datagram may carry several packets, also of other recorders
		send(local, SppPacketEncoder.getBytes(media), SppPacketEncoder.getBytes(other), SppPacketEncoder.getBytes(remove));

		SppControlPacket rAdd = (SppControlPacket) received.poll(5, TimeUnit.SECONDS);
		assertEquals(0, rAdd.getSeqNo());
		assertEquals(77, rAdd.getRecorderId());
		assertEquals(12, rAdd.getChannelNumber());
		assertEquals(3, rAdd.getStreamId());
		assertEquals(SppStreamActionType.ADD, rAdd.getStreamAction());
		assertEquals("PCMA", rAdd.getCodecName());

		SppMediaPacket rMedia = (SppMediaPacket) received.poll(5, TimeUnit.SECONDS);
		assertEquals(1, rMedia.getSeqNo());
		assertEquals(1234567890123L, rMedia.getTimeStamp());
		assertArrayEquals(media.getMediaSamples(), rMedia.getMediaSamples());

		SppControlPacket rRemove = (SppControlPacket) received.poll(5, TimeUnit.SECONDS);
		assertEquals(2, rRemove.getSeqNo());
		assertEquals(SppStreamActionType.REMOVE, rRemove.getStreamAction());
		assertNull(rRemove.getCodecName());
		assertNull(received.poll(200, TimeUnit.MILLISECONDS));
	}
}
