/*
 * Holds the limits and shared helpers that VrpSessionManager reads and copies into each new
 * session's context.
 */
package com.dorlatro.appliance.vrpms.sm;

import com.dorlatro.api.rmm.jmx.RadioAddressSchemeType;
import com.dorlatro.ipc.IpcMessageSender;
import com.dorlatro.ipc.topic.session.SessionTopicSeqNoGenerator;
import com.dorlatro.protocol.mpt.Mpt1343NumberFactory;
import com.dorlatro.protocol.vrp.AnnNumberFactory;
import com.dorlatro.protocol.vrp.DmrNumberFactory;

//
// Defines the context to populate the context to push into the call session object
//

public class VrpSessionManagerContext 
{
	/**
	 * Caps tracked sessions and sets the initial capacity of both manager maps.
	 */
	public int maxSessions;
	public int maxStreams;
	/**
	 * Compared in endQuietSessions with the current millisecond clock minus a call's last packet
	 * time.
	 */
	public long voxTimeout;
	public RadioAddressSchemeType addressType;
	public Mpt1343NumberFactory mpt1343NumberFactory;
	public AnnNumberFactory annNumberFactory;
	public DmrNumberFactory dmrNumberFactory;
	public IpcMessageSender sessionTopicSender;
	public SessionTopicSeqNoGenerator sessionTopicSeqNoGenerator;
}
