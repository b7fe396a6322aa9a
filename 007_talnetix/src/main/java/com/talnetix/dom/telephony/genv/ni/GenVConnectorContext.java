package com.talnetix.dom.telephony.genv.ni;

import com.talnetix.base.settings.InetInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * What the GenV connectors configure the embedded media servers with besides the
 * recorder's settings: the recorder's licensed channel count, from which they issue
 * the servers' activation keys, and the network interfaces the servers may bind to.
 *
 */
public class GenVConnectorContext {
	public short licensedChannelCnt = 0;
	public List<InetInterface> inetList = new ArrayList<InetInterface>();

	public GenVConnectorContext(short licensedChannelCnt, List<InetInterface> inetList) {
		this.licensedChannelCnt = licensedChannelCnt;
		this.inetList = inetList;
	}
}
