/*
 * Converts a parsed SIPREC communications session into SessionMetaData. It copies the ids and
 * times, and sets the mode flags to unicast only. It then expands each SIPREC participant into one
 * metadata participant for each name/ID it carries.
 */
package com.dorlatro.appliance.sipms.sua.siprec.fsm;

import com.dorlatro.fsm.FsmActionUtility;
import com.dorlatro.metadata.Participant;
import com.dorlatro.metadata.SessionMetaData;
import com.dorlatro.protocol.sip.siprec.orm.SiprecCommsSession;
import com.dorlatro.protocol.sip.siprec.orm.SiprecNameID;
import com.dorlatro.protocol.sip.siprec.orm.SiprecParticipant;

import java.util.ArrayList;
import java.util.List;

/**
 * SIPrec Recording Service UA FSM utility class
 */
public class SiprecRSServiceUAFsmActionUtility extends FsmActionUtility<SiprecRSServiceUAFsmContext> {
	
	public SiprecRSServiceUAFsmActionUtility(SiprecRSServiceUAFsmContext fsmContext) {
		super(fsmContext);
	}
	
	/** Method to create and provide the Session Meta-Data given the SIPREC model
	 * @param siprecCs SIPREC communications session
	 * @return Newly created session meta-data
	 */
	public SessionMetaData createSessionMetaData(SiprecCommsSession siprecCs) {
		
		SessionMetaData smd = new SessionMetaData();
		smd.setSessionId(siprecCs.id);
		if (siprecCs.csGroup != null)
			smd.setGroupId(siprecCs.csGroup.id);
		smd.setStartDateTime(siprecCs.startTime);
		if (siprecCs.stopTime != null) {
			
			smd.setEndDateTime(siprecCs.stopTime);
			// The duration is the difference of the getTime() values; for example, 4500 minus 1000
			// gives 3500. It is set only when a stop time exists.
			smd.setDuration(smd.getEndDateTime().getTime() - smd.getStartDateTime().getTime());
		}
		
		// Set communications mode; always unicast
		smd.setUnicast(Boolean.TRUE);
		smd.setMulticast(Boolean.FALSE);
		smd.setBroadcast(Boolean.FALSE);
		smd.setEmergency(Boolean.FALSE);
		
		// Set participant list
		if (!siprecCs.pList.isEmpty()) {
			
			List<Participant> mdpList = new ArrayList<Participant>(siprecCs.pList.size());
			for (SiprecParticipant siprecP : siprecCs.pList) {
			
				Participant mdp = new Participant();
				mdp.setOriginator(false);
				mdp.setAsserted(false);
				// A participant with no associate time is taken to have joined when the session
				// started.
				mdp.setJoinDateTime((siprecP.associateTime != null)? siprecP.associateTime :
					siprecCs.startTime);
			
				if (siprecP.disassociateTime != null) {
				
					mdp.setLeaveDateTime(siprecP.disassociateTime);
					// Measured from the join time chosen above, so a fallback join time also feeds
					// into the duration.
					mdp.setDuration(siprecP.disassociateTime.getTime() - mdp.getJoinDateTime().getTime());
				}
				if (!siprecP.nameIdList.isEmpty()) {
				
					// The first name/ID fills the primary, unasserted entry. Its display name
					// falls back to the AOR when there is no name.
					SiprecNameID siprecN = (SiprecNameID) siprecP.nameIdList.get(0);
					mdp.setAddress(siprecN.aor);
					mdp.setDisplayName((siprecN.name != null)? siprecN.name : siprecN.aor);
				}
				else {
				
					// A participant with no name/ID still produces one entry, with an empty
					// address and display name.
					mdp.setAddress("");
					mdp.setDisplayName("");
				}
				mdpList.add(mdp);
			
				// Clone for each additional name/ID
				if (siprecP.nameIdList.size() > 1) {
			
					// Each further name/ID adds a copy of the primary entry marked asserted. For
					// example, three name/IDs give three entries: one unasserted and two asserted,
					// all sharing the join and leave times.
					for (int idx = 1; idx < siprecP.nameIdList.size(); idx++) {
					
						Participant mdpC = new Participant(mdp);
						mdpC.setAsserted(true);
						SiprecNameID siprecN = (SiprecNameID) siprecP.nameIdList.get(idx);
						mdpC.setAddress(siprecN.aor);
						mdpC.setDisplayName((siprecN.name != null)? siprecN.name : siprecN.aor);
						mdpList.add(mdpC);
					}
				}
			}
			smd.setParticipants(mdpList);
		}
		return smd;
	}
}
