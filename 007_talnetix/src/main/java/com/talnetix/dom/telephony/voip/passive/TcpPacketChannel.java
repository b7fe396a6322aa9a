package com.talnetix.dom.telephony.voip.passive;

import com.talnetix.dom.telephony.TelephonyProviderException;
import com.talnetix.dom.telephony.voip.QueuedPacketChannel;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Accepts TCP connections of sniffer agents; a {@link TcpClientReceiver} per
 * agent reads its stream of sniffer packets and heart-beats it when it is quiet.
 *
 */
class TcpPacketChannel extends QueuedPacketChannel {
	private static Logger logger = LoggerFactory.getLogger("com.talnetix.dom.telephony.sniffer");

	/** Quiet time after which an agent is sent a heartbeat request */
	static final int READ_TIMEOUT = 10000;

	private InetSocketAddress socketAddress;
	private ServerSocket serverSocket;
	private List<TcpClientReceiver> receivers = new CopyOnWriteArrayList<TcpClientReceiver>();
	private int nextThreadId = 0;

	public TcpPacketChannel(InetSocketAddress socketAddress) {
		this.socketAddress = socketAddress;
	}

	@Override
	public void open() throws TelephonyProviderException {
		try {
			serverSocket = new ServerSocket();
			serverSocket.setReuseAddress(true);
			serverSocket.bind(socketAddress);
		} catch (IOException e) {
			throw new TelephonyProviderException("Cannot open sniffer TCP channel on " + socketAddress, e);
		}
		final ServerSocket ss = serverSocket;
		Thread acceptor = new Thread("Sniffer Provider TCP Acceptor") {
			public void run() {
				while (!ss.isClosed()) {
					Socket s = null;
					try {
						s = ss.accept();
						s.setSoTimeout(READ_TIMEOUT);
						logger.info("Sniffer agent connected: " + s.getRemoteSocketAddress());
						TcpClientReceiver r = new TcpClientReceiver(s, nextThreadId++, TcpPacketChannel.this);
						r.setDaemon(true);
						receivers.add(r);
						r.start();
					} catch (IOException e) {
						if (!ss.isClosed()) {
							logger.error("Sniffer TCP channel failed", e);
						}
						if (s != null) {
							try {
								s.close();
							} catch (IOException ce) {
								logger.debug("Closing sniffer agent connection", ce);
							}
						}
					}
				}
			}
		};
		acceptor.setDaemon(true);
		acceptor.start();
		logger.info("Sniffer TCP channel listening on " + serverSocket.getLocalSocketAddress());
	}

	/**
	 * A receiver ended: close its connection.
	 */
	public void receiverDone(TcpClientReceiver receiver) {
		receivers.remove(receiver);
		try {
			receiver.getSocketChannel().close();
		} catch (IOException e) {
			logger.debug("Closing sniffer agent connection", e);
		}
	}

	@Override
	public void close() {
		try {
			if (serverSocket != null) {
				serverSocket.close();
			}
		} catch (IOException e) {
			logger.debug("Closing sniffer TCP channel", e);
		}
		for (TcpClientReceiver r : receivers) {
			receiverDone(r);
		}
		super.close();
	}
}
