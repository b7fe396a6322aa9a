/*
 * Checks SDP offers from RTSP recording clients: each must be audio with a recognised format. It
 * resolves control URIs to media sections and builds RTP streams or stream factories for them.
 * Local RTP ports come from two allocators, one for UDP and one for TCP. Each port taken by
 * getRtpAvpStream or getRtpAvpStreamFactory stays allocated until the matching releaseRtpPorts
 * overload is called. That overload works out the port and transport from the stream or factory.
 * Optional externalisers, enabled after construction, change only the IP returned by the
 * externalise methods.
 */
package com.dorlatro.appliance.rtspms.sdp;

import com.dorlatro.appliance.ipc.MediaIpcStreamContext;
import com.dorlatro.appliance.ipc.rtp.RtpAudioIpcStream;
import com.dorlatro.appliance.ipc.rtp.RtpAvpAudioStream;
import com.dorlatro.appliance.ipc.rtp.RtpAvpStream;
import com.dorlatro.media.AudioMediaFormat;
import com.dorlatro.protocol.rtp.nio.RtpPacketDatagramPipe;
import com.dorlatro.protocol.rtp.nio.RtpPacketPipe;
import com.dorlatro.protocol.rtp.nio.RtpPacketServerSocketPipe;
import com.dorlatro.protocol.rtp.nio.RtpPacketSocketPipe;
import com.dorlatro.protocol.rtp.nio.RtpSocketAddressAllocator;
import com.dorlatro.protocol.sdp.BasicSdpHelper;
import com.dorlatro.protocol.sdp.SessionDescriptionExternaliser;
import com.dorlatro.util.LogUtility;

import java.net.InetSocketAddress;
import java.util.Vector;

import javax.sdp.Connection;
import javax.sdp.Media;
import javax.sdp.MediaDescription;
import javax.sdp.SdpException;
import javax.sdp.SessionDescription;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RtspSessionSdpHelper extends BasicSdpHelper {
	private static Logger logger = LoggerFactory.getLogger(RtspSessionSdpHelper.class);

	/**
	 * Hands out local RTP socket addresses; the TCP allocator is used only when the media protocol
	 * string contains TCP.
	 */
	private RtpSocketAddressAllocator udpSocketAllocator;
	private RtpSocketAddressAllocator tcpSocketAllocator;
	private MediaIpcStreamContext msContext;
	/**
	 * Null until the matching enable method runs; while null, the externalise methods report the
	 * local IP.
	 */
	private SessionDescriptionExternaliser udpExternaliser;
	private SessionDescriptionExternaliser tcpExternaliser;

	private String getMediaUdpIp() {
		return udpSocketAllocator.getRtpInetAddress().getHostAddress();
	}

	private String getMediaTcpIp() {
		return tcpSocketAllocator.getRtpInetAddress().getHostAddress();
	}

	/**
	 * An exhausted allocator returns a null address, which is mapped to port 0; callers treat 0 as
	 * failure, and the release methods skip it.
	 */
	private int acqureMediaUdpPort() {
		InetSocketAddress mediaIsa = udpSocketAllocator.acquireRtpSocketAddress();
		return mediaIsa == null ? 0 : mediaIsa.getPort();
	}

	/**
	 * Ports of zero or less are ignored, so releasing the 0 from a failed acquire is a no-op. The
	 * address is rebuilt from the allocator's current IP and the given port.
	 */
	private void releaseMediaUdpPort(int mediaPort) {
		if (mediaPort <= 0)
			return;

		InetSocketAddress mediaIsa = new InetSocketAddress(getMediaUdpIp(), mediaPort);
		udpSocketAllocator.releaseRtpSocketAddress(mediaIsa);
	}

	private int acqureMediaTcpPort() {
		InetSocketAddress mediaIsa = tcpSocketAllocator.acquireRtpSocketAddress();
		return mediaIsa == null ? 0 : mediaIsa.getPort();
	}

	private void releaseMediaTcpPort(int mediaPort) {
		if (mediaPort <= 0)
			return;

		InetSocketAddress mediaIsa = new InetSocketAddress(getMediaTcpIp(), mediaPort);
		tcpSocketAllocator.releaseRtpSocketAddress(mediaIsa);
	}

	public RtspSessionSdpHelper(
		RtpSocketAddressAllocator udpSocketAllocator,
		RtpSocketAddressAllocator tcpSocketAllocator,
		MediaIpcStreamContext msContext) {
		this.udpSocketAllocator = udpSocketAllocator;
		this.tcpSocketAllocator = tcpSocketAllocator;
		this.msContext = msContext;
	}

	/**
	 * Passes the local UDP IP and the allocator's base port, together with the external IP and
	 * port base, to the externaliser; this class reads back only its external IP.
	 */
	public void enableUdpExternaliser(String externalIp, int externalPortBase) {
		udpExternaliser =
			new SessionDescriptionExternaliser(
				getMediaUdpIp(),
				udpSocketAllocator.getRtpBasePort(),
				externalIp,
				externalPortBase);
	}

	public void enableTcpExternaliser(String externalIp, int externalPortBase) {
		tcpExternaliser =
			new SessionDescriptionExternaliser(
				getMediaTcpIp(),
				tcpSocketAllocator.getRtpBasePort(),
				externalIp,
				externalPortBase);
	}

	public String externaliseMediaUdpIp() {
		if (udpExternaliser == null) return getMediaUdpIp();

		return udpExternaliser.getExternalIp();
	}

	public String externaliseMediaTcpIp() {
		if (tcpExternaliser == null) return getMediaTcpIp();

		return tcpExternaliser.getExternalIp();
	}

	/**
	 * Accepts the offer only if every media section is audio with a format getAudioMediaFormat
	 * recognises; any other media type returns false at once, and an offer with no media sections
	 * passes. A missing session connection is filled in from the RTSP client IP, so sd is changed
	 * in place. A media IP that differs from the client IP only logs a warning.
	 */
	public boolean isSdAcceptable(SessionDescription sd, String rtspIp) throws SdpException {
		Connection c = sd.getConnection();
		if (c != null) {
			String mediaIp = c.getAddress();
			if (! mediaIp.equals(rtspIp)) {
				LogUtility.warn(
					logger, rtspIp,
					"Media IP (" + mediaIp + ") differs from RTSP client IP (" + rtspIp + ")");
			}
		} else {
			// Add a default connection based on the RTSP client address
			c = sdFactory.createConnection("IN", "IP4", rtspIp);
			sd.setConnection(c);
		}

		Vector<MediaDescription> mdVector = sd.getMediaDescriptions(true);
		for (MediaDescription md : mdVector) {
			if ("audio".compareTo(md.getMedia().getMediaType()) == 0) {
				c = md.getConnection();
				if (c != null) {
					String mediaIp = c.getAddress();
					if (! mediaIp.equals(rtspIp)) {
						LogUtility.warn(
							logger, rtspIp,
							"Media IP (" + mediaIp + ") differs from RTSP client IP (" + rtspIp + ")");
					}
				}

				String mdControl = getStreamControl(md);
				// The count covers all media sections, so a lone section may omit a=control, but
				// with two or more each audio section needs it or SdpException is thrown.
				if (mdVector.size() > 1 && mdControl == null) {
					throw new SdpException("Missing a=control bandwidth modifier");
				}

				AudioMediaFormat amf = getAudioMediaFormat(md);
				if (amf == null) {
					return false;
				}
			} else {
				return false;
			}
		}

		return true;
	}

	public String getAggregateControlUri(SessionDescription sd, String baseUri) throws SdpException {
		String controlUri = baseUri;

		String sdControl = getSessionControl(sd);
		if (sdControl != null) {
			if ( sdControl.startsWith("rtsp")) {
				controlUri = sdControl;
			} else if (controlUri.endsWith("/")) {
				if (sdControl.startsWith("/")) {
					controlUri += sdControl.substring(1);
				} else {
					controlUri += sdControl;
				}
			} else {
				if (sdControl.startsWith("/")) {
					controlUri += sdControl;
				} else {
					controlUri += "/" + sdControl;
				}
			}
		}

		return controlUri;
	}

	public MediaDescription getMediaDescription(SessionDescription sd, String aggregateControlUri, String streamControlUri) throws SdpException {
		if (! streamControlUri.startsWith(aggregateControlUri)) {
			return null;
		}

		Vector<MediaDescription>  mdVector = sd.getMediaDescriptions(true);
		for (MediaDescription md : mdVector) {
			String mdControl = getStreamControl(md);
			if (mdControl != null) {
				if (! mdControl.startsWith("rtsp")) {
					if (aggregateControlUri.endsWith("/")) {
						if (mdControl.startsWith("/")) {
							mdControl = aggregateControlUri + mdControl.substring(1);
						} else {
							mdControl = aggregateControlUri + mdControl;
						}
					} else {
						if (mdControl.startsWith("/")) {
							mdControl = aggregateControlUri + mdControl;
						} else {
							mdControl = aggregateControlUri + "/" + mdControl;
						}
					}
				}

				if (! mdControl.equals(streamControlUri)) {
					continue;
				}
			}

			return md;
		}

		return null;
	}

	/**
	 * Null input and non-audio sections give null, but an audio section with an unrecognised
	 * format throws.
	 */
	public RtpAudioIpcStream getRtpAudioIpcStream(MediaDescription md) throws SdpException {
		if (md == null) return null;

		if ("audio".compareTo(md.getMedia().getMediaType()) == 0) {
			AudioMediaFormat amf = getAudioMediaFormat(md);
			if (amf == null) {
				throw new SdpException("Unsupported audio format");
			}

			return new RtpAudioIpcStream(msContext, amf);
		}

		return null;
	}

	/**
	 * The format is checked before a UDP port is taken, so a format error allocates nothing. The
	 * stream's datagram pipe is bound to the acquired port, which stays allocated until
	 * releaseRtpPorts is called with this stream.
	 */
	public RtpAvpStream getRtpAvpStream(MediaDescription md) throws SdpException {
		if (md == null) return null;

		if ("audio".compareTo(md.getMedia().getMediaType()) == 0) {
			AudioMediaFormat amf = getAudioMediaFormat(md);
			if (amf == null) {
				throw new SdpException("Unsupported audio format");
			}

			int rtpPort = acqureMediaUdpPort();
			if (rtpPort <= 0) {
				throw new SdpException("All RTP ports in use");
			}

			InetSocketAddress rtpIsa = new InetSocketAddress(getMediaUdpIp(), rtpPort);
			if (logger.isDebugEnabled()) {
				LogUtility.debug(logger, rtpIsa.toString(), "Acquired RTP socket");
			}

			RtpPacketPipe rtpPacketPipe = new RtpPacketDatagramPipe(rtpIsa);
			RtpAudioIpcStream audioIpcStream = new RtpAudioIpcStream(msContext, amf);
			return new RtpAvpAudioStream(rtpPacketPipe, audioIpcStream);
		}

		return null;
	}

	/**
	 * Releases each stream's UDP port in turn; an empty vector releases nothing.
	 */
	public void releaseRtpPorts(Vector<RtpAvpStream> rtpAvpStreamVector) {
		for (RtpAvpStream rtpAvpStream : rtpAvpStreamVector) {
			releaseRtpPorts(rtpAvpStream);
		}
	}
	
	/**
	 * Always returns the port to the UDP allocator, matching streams from getRtpAvpStream;
	 * factories, which may hold TCP ports, use the factory overload.
	 */
	public void releaseRtpPorts(RtpAvpStream rtpAvpStream) {
		if (logger.isDebugEnabled()) {
			LogUtility.debug(logger, rtpAvpStream.getRtpSocketAddress().toString(), "Releasing RTP socket");
		}
		releaseMediaUdpPort(rtpAvpStream.getRtpSocketAddress().getPort());
	}

	/**
	 * Chooses the transport from the media protocol: any protocol containing TCP, e.g.
	 * RTP/AVP/TCP, draws from the TCP allocator. It chooses the role from the offered port. Port 0
	 * makes the local side listen, through a TCP server pipe or an unaddressed datagram pipe. Any
	 * other port makes the pipe target the connection IP and that port. No pipe is opened here;
	 * the returned factory opens it on its first getRtpAvpStream call. The acquired port must be
	 * freed with releaseRtpPorts(factory).
	 */
	public RtspRtpAvpStreamFactory getRtpAvpStreamFactory(MediaDescription md) throws SdpException {
		if (md == null) return null;

		Media m = md.getMedia();
		boolean isTcp = m.getProtocol().indexOf("TCP") >= 0;
		int remotePort = m.getMediaPort();
		String remoteIp = md.getConnection().getAddress();

		if ("audio".compareTo(m.getMediaType()) == 0) {
			// Validating the format before acquiring a port means an unsupported format throws
			// without leaving a port allocated.
			AudioMediaFormat amf = getAudioMediaFormat(md);
			if (amf == null) {
				throw new SdpException("Unsupported audio format");
			}

			RtpAudioIpcStream audioIpcStream = new RtpAudioIpcStream(msContext, amf);

			int rtpPort = isTcp ? acqureMediaTcpPort() : acqureMediaUdpPort();
			if (rtpPort <= 0) {
				throw new SdpException("All RTP ports in use (" + (isTcp ? "TCP" : "UDP") + ")");
			}

			InetSocketAddress rtpIsa =
				new InetSocketAddress(
					isTcp ? getMediaTcpIp() : getMediaUdpIp(),
					rtpPort);
			if (logger.isDebugEnabled()) {
				LogUtility.debug(logger, rtpIsa.toString(), "Acquired RTP socket (" + (isTcp ? "TCP" : "UDP") + ")");
			}

			RtspRtpAvpStreamFactory f = null;
			if (isTcp) {
				if (remotePort == 0) {
					if (logger.isDebugEnabled()) {
						LogUtility.debug(logger, rtpIsa.toString(), "RTP/TCP server socket");
					}
					RtpPacketServerSocketPipe rtpServerPipe = new RtpPacketServerSocketPipe(rtpIsa);
					f = new RtspRtpAvpAudioStreamFactory(md, rtpServerPipe, audioIpcStream);
				} else {
					InetSocketAddress remoteIsa = new InetSocketAddress(remoteIp, remotePort);
					if (logger.isDebugEnabled()) {
						LogUtility.debug(logger, rtpIsa.toString(), "RTP/TCP client socket -> " + remoteIsa.toString());
					}
					RtpPacketSocketPipe rtpPacketPipe = new RtpPacketSocketPipe(rtpIsa, remoteIsa);
					f = new RtspRtpAvpAudioStreamFactory(md, rtpPacketPipe, audioIpcStream);
				}
			} else {
				if (remotePort == 0) {
					if (logger.isDebugEnabled()) {
						LogUtility.debug(logger, rtpIsa.toString(), "RTP/UDP server socket");
					}
					RtpPacketDatagramPipe rtpPacketPipe = new RtpPacketDatagramPipe(rtpIsa);
					f = new RtspRtpAvpAudioStreamFactory(md, rtpPacketPipe, audioIpcStream);
				} else {
					InetSocketAddress remoteIsa = new InetSocketAddress(remoteIp, remotePort);
					if (logger.isDebugEnabled()) {
						LogUtility.debug(logger, rtpIsa.toString(), "RTP/UDP client socket -> " + remoteIsa.toString());
					}
					RtpPacketDatagramPipe rtpPacketPipe = new RtpPacketDatagramPipe(rtpIsa, remoteIsa);
					f = new RtspRtpAvpAudioStreamFactory(md, rtpPacketPipe, audioIpcStream);
				}
			}
			return f;
		}

		return null;
	}

	/**
	 * Repeats the TCP test from getRtpAvpStreamFactory on the stored media description, so the
	 * port goes back to the allocator it came from. An SdpException while reading the media is
	 * swallowed, and in that case no port is released.
	 */
	public void releaseRtpPorts(RtspRtpAvpStreamFactory rtpAvpStreamFactory) {
		try {
			Media m = rtpAvpStreamFactory.getMediaDescription().getMedia();
			boolean isTcp = m.getProtocol().indexOf("TCP") >= 0;
			int rtpPort = rtpAvpStreamFactory.getRtpSocketAddress().getPort();
			if (logger.isDebugEnabled()) {
				LogUtility.debug(
					logger,
					rtpAvpStreamFactory.getRtpSocketAddress().toString(),
					"Releasing RTP socket (" + (isTcp ? "TCP" : "UDP") + ")");
			}
			if (isTcp) {
				releaseMediaTcpPort(rtpPort);
			} else {
				releaseMediaUdpPort(rtpPort);
			}
		} catch (SdpException e) {
		}
	}
}
