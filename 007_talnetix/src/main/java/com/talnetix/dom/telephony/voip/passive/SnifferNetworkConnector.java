package com.talnetix.dom.telephony.voip.passive;

import com.talnetix.base.settings.SnifferCallManagerType;
import com.talnetix.base.settings.SnifferClientConnectionType;
import com.talnetix.base.settings.SnifferProviderSettings;
import com.talnetix.base.settings.db.EmbeddedDB;
import com.talnetix.dom.telephony.TelephonyProviderException;
import com.talnetix.dom.telephony.voip.NetworkConnector;
import com.talnetix.dom.telephony.voip.PacketChannel;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SnifferNetworkConnector extends NetworkConnector {

	public SnifferNetworkConnector() throws TelephonyProviderException {
		logger.info ("Sniffer Network Connector is ready.");
	}

	/**
	 * Returns at most one channel. The list is empty when the client connection is disabled, when
	 * the type is none of embedded, UDP or TCP, or when an unsupported call manager has no RTP
	 * endpoints.
	 */
	protected List createPacketChannels() throws TelephonyProviderException {
		PacketChannel pc = null;
		SnifferProviderSettings sps = EmbeddedDB.getInstance().getSnifferProviderSettings();
		if (sps.getClientConnectionType() != SnifferClientConnectionType.DISABLED.getType()) {
			if (sps.getClientConnectionType() == SnifferClientConnectionType.EMBEDDED.getType()) {
				if (sps.getCallManagerType() == SnifferCallManagerType.UNSUPPORTED.getType()) {
					// With an unsupported call manager only the RTP endpoints matter, so only UDP
					// is captured.
					if (!sps.getRtpEndpoints().isEmpty()) {
						pc = new EmbeddedPacketChannel(sps.getLanPort(), "udp or (vlan and udp)", -1, sps.isTraceSignalling(), sps.getPcapFileName());
					}
				} else {
					// Also captures TCP, plus non-first IP fragments (offset bits 0x1fff set)
					// whose protocol byte is UDP (17) or TCP (6).
					pc = new EmbeddedPacketChannel(sps.getLanPort(), 
												   "udp or tcp or (vlan and udp) or (vlan and tcp) or ((((ip[6:2] & 0x2000) == 1) or ((ip[6:2] & 0x1fff) > 0)) and ((ip[9:1] == 17) or (ip[9:1] == 6)))",
												   -1, sps.isTraceSignalling(), sps.getPcapFileName());
				}
			} else {
				// Same rule as the embedded case: no channel only for an unsupported manager with
				// no RTP endpoints.
				if ((sps.getCallManagerType() != SnifferCallManagerType.UNSUPPORTED.getType()) ||
					((sps.getCallManagerType() == SnifferCallManagerType.UNSUPPORTED.getType()) && !sps.getRtpEndpoints().isEmpty())) {
					int servicePort = sps.getServicePort();
					String serviceAddress = sps.getServiceAddress();
					InetSocketAddress socketAddress = null;
					if (serviceAddress.compareTo("0.0.0.0") == 0) {
						socketAddress = new InetSocketAddress(servicePort);
					} else {
						socketAddress = new InetSocketAddress(serviceAddress, servicePort);
					}
					if (sps.getClientConnectionType() == SnifferClientConnectionType.UDP.getType()) {
						pc = new UdpPacketChannel(socketAddress);
					} else if (sps.getClientConnectionType() == SnifferClientConnectionType.TCP.getType()) {
						pc = new TcpPacketChannel(socketAddress);
					}
				}
			}
		}
		List pcList = new ArrayList();
		if (pc != null) {
			pcList.add(pc);
		}
		return pcList;
	}

	private static Logger logger = LoggerFactory.getLogger("com.talnetix.dom.telephony.sniffer");
}
