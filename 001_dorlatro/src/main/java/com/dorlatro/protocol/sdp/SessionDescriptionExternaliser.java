package com.dorlatro.protocol.sdp;

import java.util.Vector;

import javax.sdp.Connection;
import javax.sdp.Media;
import javax.sdp.MediaDescription;
import javax.sdp.Origin;
import javax.sdp.SdpException;
import javax.sdp.SdpFactory;
import javax.sdp.SessionDescription;

/**
 * Maps session descriptions between the media server's own (internal)
 * address and port range and the address and port range a NAT router
 * shows to the outside (external). Externalising replaces the internal IP
 * in the origin and connection lines by the external one and moves each
 * media port by the same offset from the internal to the external port
 * base; internalising does the reverse. Disabled media (port 0), other
 * addresses and ports below the base stay as they are. The given
 * description is left untouched: a changed copy is returned.
 */
public class SessionDescriptionExternaliser {

	private SdpFactory sdFactory = SdpFactory.getInstance();
	private String internalIp;
	private int internalPortBase;
	private String externalIp;
	private int externalPortBase;

	public SessionDescriptionExternaliser(String internalIp, int internalPortBase, String externalIp,
			int externalPortBase) {
		if ((internalIp == null) || (externalIp == null)) {
			throw new IllegalArgumentException("Specify the internal and external IP");
		}
		if ((internalPortBase <= 0) || (externalPortBase <= 0)) {
			throw new IllegalArgumentException("Port bases must be > 0");
		}
		this.internalIp = internalIp;
		this.internalPortBase = internalPortBase;
		this.externalIp = externalIp;
		this.externalPortBase = externalPortBase;
	}

	public String getExternalIp() {
		return externalIp;
	}

	public int externalisePort(int internalPort) {
		return movePort(internalPort, internalPortBase, externalPortBase);
	}

	public int internalisePort(int externalPort) {
		return movePort(externalPort, externalPortBase, internalPortBase);
	}

	public SessionDescription externalise(SessionDescription sd) throws SdpException {
		return map(sd, internalIp, externalIp, internalPortBase, externalPortBase);
	}

	public SessionDescription internalise(SessionDescription sd) throws SdpException {
		return map(sd, externalIp, internalIp, externalPortBase, internalPortBase);
	}

	private static int movePort(int port, int fromBase, int toBase) {
		if ((port <= 0) || (port < fromBase)) {
			return port;
		}
		return port - fromBase + toBase;
	}

	private SessionDescription map(SessionDescription sd, String fromIp, String toIp, int fromBase, int toBase)
			throws SdpException {
		SessionDescription copy = sdFactory.createSessionDescription(sd.toString());
		Origin o = copy.getOrigin();
		if ((o != null) && fromIp.equals(o.getAddress())) {
			o.setAddress(toIp);
		}
		mapConnection(copy.getConnection(), fromIp, toIp);
		Vector<MediaDescription> mdVector = copy.getMediaDescriptions(false);
		if (mdVector != null) {
			for (MediaDescription md : mdVector) {
				mapConnection(md.getConnection(), fromIp, toIp);
				Media m = md.getMedia();
				m.setMediaPort(movePort(m.getMediaPort(), fromBase, toBase));
			}
		}
		return copy;
	}

	private static void mapConnection(Connection c, String fromIp, String toIp) throws SdpException {
		if ((c != null) && fromIp.equals(c.getAddress())) {
			c.setAddress(toIp);
		}
	}
}
