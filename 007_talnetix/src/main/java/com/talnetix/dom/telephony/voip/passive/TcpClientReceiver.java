package com.talnetix.dom.telephony.voip.passive;

import com.talnetix.tech.timer.SafeTimerTask;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads length-prefixed frames from one client socket into a ring buffer. Every frame except
 * heartbeat replies goes to the TcpPacketChannel.
 */
public class TcpClientReceiver extends Thread {
	public TcpClientReceiver(Socket sockCh, int threadId, TcpPacketChannel tcpPacketChannel) {
		super("Sniffer Provider TCP Receiver");
		this.sockCh = sockCh;
		this.threadId = threadId;
		this.tcpPacketChannel = tcpPacketChannel;
		// ring buffer twice the size of a single read
		mainBuffer = new byte[6144];
		for (int i=0; i<7; i++) {
			HEARTBEAT[i] = 5;
		}
	}

	public Socket getSocketChannel() {
		return sockCh;
	}

	/**
	 * Catches Throwable so that any failure is logged before the thread ends.
	 */
	public void run() {
		try {
			receiverLoop();
		} catch (Throwable t) {
			logger.error("", t);
			t.printStackTrace();
		}
	}

	public int getThreadId() {
		return threadId;
	}

	protected void heartbeatReceived() {
		if (heartbeatTimerTask != null) {
			heartbeatTimerTask.cancel();
		}
	}

	public void handleTimeout(short timerId) {
		switch (timerId) {
			case HEARTBEAT_TIMER_ID:
				tcpPacketChannel.receiverDone(this);
		}
	}

	private void receiverLoop() {
		int offset = 0;
		int total = 0;
		int packetStart = 0;
		int packetLen = 0;
		int n = 0;
		boolean headerDecoded = false;

		setPriority(Thread.MAX_PRIORITY);
		byte[] recvBuffer = new byte[3072];

		while (true) {
			try {
				while ((n = sockCh.getInputStream().read(recvBuffer)) == 0) {
					logger.info("TCP socket read 0 bytes");
				}
				if (n == -1) {
					logger.warn("TCP channel to client closed: " + sockCh.getInetAddress());
					tcpPacketChannel.receiverDone(this);
					return;
				}
			} catch (SocketTimeoutException ste){
				logger.debug("SocketTimeout sending heartbeat request");
				try {
					sockCh.getOutputStream().write(HEARTBEAT);
					heartbeatTimerTask = new HeartBeatTimerTask();
					SnifferProviderTimer.getInstance().schedule(heartbeatTimerTask, HEARTBEAT_TIMEOUT);
					continue;
				} catch (IOException ioe) {
					logger.warn("IOException when sending heartbeat");
					tcpPacketChannel.receiverDone(this);
					return;
				}
			} catch (IOException ioe) {
				logger.warn("", ioe);
				logger.warn("TCP channel to client closed: " + sockCh.getInetAddress());
				tcpPacketChannel.receiverDone(this);
				return;
			}

			offset = copyRcvd(offset, recvBuffer, n);
			total += n;

			// No header is decoded until at least 15 bytes are buffered.
			while (total >= 15) {
				if (!headerDecoded) {
					packetLen = processHeader(packetStart);
					// A frame may not exceed one read buffer (3072 bytes). A larger or negative
					// length ends the receiver.
					if (packetLen < 0 || packetLen > 3072) {
						logger.error("Packet too large for upstream: actual=" + packetLen + " vs max=" + 
									 3072);
						tcpPacketChannel.receiverDone(this);
						return;
					}
					headerDecoded = true;
				}
				if (total >= packetLen) { //if we have enough bytes then send them on the channel
					byte[] fullMsg = new byte[packetLen];
					byte[] retMsg = getFullMessage(fullMsg, packetStart, packetLen);

					if(retMsg == null) {
						logger.error("Cannot reconstruct messages");
						tcpPacketChannel.receiverDone(this);
						return;
					} else if(fullMsg[2] == 3) {
						logger.debug("Heartbeat received from: " + sockCh.getInetAddress().toString());
						heartbeatReceived();
					} else {
						tcpPacketChannel.putMessage(fullMsg);
					}
					// Example: start 6000 with length 300 gives a next start of 156 in the
					// 6144-byte ring.
					packetStart = (packetStart+packetLen)%mainBuffer.length;
					total -= packetLen;
					headerDecoded = false;
				} else {
					break;
				}
			}
		}
	}

	/**
	 * Writes n bytes at offset, wrapping at the ring end. Example: offset 5000 with n 2000 puts
	 * 1144 bytes at the end and 856 at the start, and returns 856.
	 */
	private int copyRcvd(int offset, byte[] recvBuffer, int n) {
		int remain = mainBuffer.length - offset;
		int newOffset = 0;

		if(remain >= n) {
			System.arraycopy(recvBuffer, 0, mainBuffer, offset, n);
			newOffset = (offset + n)%mainBuffer.length;
		} else {
			System.arraycopy(recvBuffer, 0, mainBuffer, offset, remain);
			newOffset = n - remain;
			System.arraycopy(recvBuffer, remain, mainBuffer, 0, newOffset);
		}
		return newOffset;
	}

	/**
	 * Reads an unsigned 2-byte big-endian length, taking the second byte from index 0 at the ring
	 * end. Example: 0x01 0x2C gives 300, and a byte of -1 counts as 255. The length covers the
	 * whole frame.
	 */
	private int processHeader(int packetStart) {
		int packetLen = 0;
		int[] buf = new int[2];
		buf[0] = mainBuffer[packetStart];
		if(packetStart == mainBuffer.length-1) {
			buf[1] = mainBuffer[0];
		} else {
			buf[1] = mainBuffer[packetStart+1];
		}
		for(int i=0; i<2; i++) {
			if(buf[i] < 0) {
				buf[i] += 256;
			}
		}
		packetLen = ((buf[0] << 8) + buf[1]);
		return packetLen;
	}

	/**
	 * Copies realLength bytes from packetStart, in two pieces if the frame wraps. A zero length
	 * returns null, which ends the receiver.
	 */
	private byte[] getFullMessage(byte[] fullMsg, int packetStart, int realLength) {
		if(realLength == 0) {
			return null;
		}

		int remainBuffer = mainBuffer.length - packetStart;

		if(remainBuffer < 0) {
			logger.error("remainBuffer is negative");
			return null;
		}
		if(realLength <= remainBuffer) {
			System.arraycopy(mainBuffer, packetStart, fullMsg, 0, realLength);
		} else {
			try {
				System.arraycopy(mainBuffer, packetStart, fullMsg, 0, remainBuffer);
				System.arraycopy(mainBuffer, 0, fullMsg, remainBuffer, realLength-remainBuffer);
			} catch (ArrayIndexOutOfBoundsException aoobe) {
				logger.error("Array out of bounds in getFullMsg, packetStart=" + packetStart + 
							 ", remainBuffer=" + remainBuffer + ", realLength=" + realLength);
				return null;
			}
		}
		return fullMsg;
	}

	private class HeartBeatTimerTask extends SafeTimerTask {
        public HeartBeatTimerTask() {
	        super ("TCP Client Heart-Beat Timer Task");
        }
        public void run() {
        	handleTimeout(HEARTBEAT_TIMER_ID);
        }		
	}

	private final short HEARTBEAT_TIMER_ID = 1;
	private final long HEARTBEAT_TIMEOUT = 20000;
	private final byte[] HEARTBEAT = new byte[7];

	private SafeTimerTask heartbeatTimerTask;
	private Socket sockCh;
	private int threadId;
	private byte[] mainBuffer;
	private TcpPacketChannel tcpPacketChannel;

	private static Logger logger = LoggerFactory.getLogger("com.talnetix.dom.telephony.sniffer");

}
