package com.talnetix.dom.telephony.voip.passive;

import com.talnetix.dom.telephony.TelephonyProviderException;
import com.talnetix.dom.telephony.voip.NetworkConnector;
import com.talnetix.dom.telephony.voip.QueuedPacketChannel;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives the sniffer packets a sniffer agent sends, one per UDP datagram.
 *
 */
class UdpPacketChannel extends QueuedPacketChannel {
	private static Logger logger = LoggerFactory.getLogger("com.talnetix.dom.telephony.sniffer");

	private InetSocketAddress socketAddress;
	private DatagramSocket socket;
	private Thread receiver;

	public UdpPacketChannel(InetSocketAddress socketAddress) {
		this.socketAddress = socketAddress;
	}

	@Override
	public void open() throws TelephonyProviderException {
		try {
			socket = new DatagramSocket(socketAddress);
		} catch (SocketException e) {
			throw new TelephonyProviderException("Cannot open sniffer UDP channel on " + socketAddress, e);
		}
		final DatagramSocket s = socket;
		receiver = new Thread("Sniffer Provider UDP Receiver") {
			public void run() {
				byte[] buf = new byte[NetworkConnector.PACKET_BUFFER_SIZE];
				while (!s.isClosed()) {
					DatagramPacket dp = new DatagramPacket(buf, buf.length);
					try {
						s.receive(dp);
					} catch (IOException e) {
						if (!s.isClosed()) {
							logger.error("Sniffer UDP channel failed", e);
						}
						return;
					}
					putMessage(Arrays.copyOfRange(dp.getData(), dp.getOffset(), dp.getOffset() + dp.getLength()));
				}
			}
		};
		receiver.setDaemon(true);
		receiver.start();
		logger.info("Sniffer UDP channel listening on " + socket.getLocalSocketAddress());
	}

	@Override
	public void close() {
		if (socket != null) {
			socket.close();
		}
		super.close();
	}
}
