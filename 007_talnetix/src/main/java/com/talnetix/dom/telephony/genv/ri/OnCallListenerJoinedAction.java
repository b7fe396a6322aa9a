/*
 * Brings a newly joined call event listener up to date with a call already in progress. It reports
 * the new call, each call type flag set in the session metadata, and the calling and called line
 * identities. Nothing is sent if the call has not started yet.
 */
package com.talnetix.dom.telephony.genv.ri;

import com.talnetix.base.settings.InternalDialPlan;
import com.talnetix.base.settings.SignallingIDMap;
import com.talnetix.base.settings.db.EmbeddedDB;
import com.talnetix.dom.telephony.CallEventListener;
import com.dorlatro.fsm.FsmPassFailAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.metadata.Participant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OnCallListenerJoinedAction extends
		FsmPassFailAction<CallEventListener> {
	private static Logger fsmLogger = LoggerFactory
			.getLogger("com.talnetix.dom.telephony.genv.ri");
	private GenVSessionFsmContext fsmContext;
	private GenVSessionContext sContext;

	public OnCallListenerJoinedAction(GenVSessionFsmContext fsmContext,
			FsmTransition passTransition, FsmTransition failTransition) {
		super(passTransition, failTransition);
		this.fsmContext = fsmContext;
		this.sContext = this.fsmContext.sContext;
	}

	@Override
	public FsmTransition execute(CallEventListener monitor) {
		if (fsmContext.callStarted == false) {
			return pass(monitor);
		}

		monitor.handleNewCall(fsmContext.sessionTime, sContext.channelId);
		// Each flag is checked on its own and a null Boolean counts as false, so one session can
		// report several call types.
		if (fsmContext.sessionMetaData.getMulticast() != null
				&& fsmContext.sessionMetaData.getMulticast() == true) {
			monitor.handleCallType(fsmContext.sessionTime, sContext.channelId,
					(short) 1003);
		}
		if (fsmContext.sessionMetaData.getBroadcast() != null
				&& fsmContext.sessionMetaData.getBroadcast() == true) {
			monitor.handleCallType(fsmContext.sessionTime, sContext.channelId,
					(short) 1002);
		}
		if (fsmContext.sessionMetaData.getEmergency() != null
				&& fsmContext.sessionMetaData.getEmergency() == true) {
			monitor.handleCallType(fsmContext.sessionTime, sContext.channelId,
					(short) 1001);
		}

		SignallingIDMap idMap = EmbeddedDB.getInstance().getSignallingIDMap();
		InternalDialPlan dialPlan = EmbeddedDB.getInstance()
				.getInternalDialPlan();
		String rawFromCli = "";
		String rawToCli = "";
		String mapFromCli = "";
		String mapToCli = "";
		int callType = 1;
		// Each participant's address is mapped through the signalling ID map and sorted by its
		// originator flag, with null meaning a called party. Several addresses on one side are
		// joined with ';', keeping the raw and mapped lists in the same order. With no
		// participants all four strings stay empty and callType stays 1.
		if (fsmContext.sessionMetaData.getParticipants() != null) {
			for (Participant p : fsmContext.sessionMetaData.getParticipants()) {
				String rawVal = p.getAddress();
				String mapVal = idMap.getMappedSignallingID(rawVal);
				boolean isFrom = p.getOriginator() == null ? false : p
						.getOriginator();
				if (isFrom == true) {
					if ("".compareTo(rawFromCli) == 0) {
						rawFromCli = rawVal;
						mapFromCli = mapVal;
					} else {
						rawFromCli = rawFromCli + ";" + rawVal;
						mapFromCli = mapFromCli + ";" + mapVal;
					}
					// callType starts at 1 and changes only on internal mapped addresses: an
					// internal originator turns 1 into 3 and 2 into 4, and an internal called
					// party turns 1 into 2 and 3 into 4. For example, an internal caller followed
					// by an internal callee gives 1, 3, 4, while repeats on one side change
					// nothing.
					if (dialPlan.isInternal(mapVal) == true) {
						if (callType == 1) {
							callType = 3;
						} else if (callType == 2) {
							callType = 4;
						}
					}
				} else {
					if ("".compareTo(rawToCli) == 0) {
						rawToCli = rawVal;
						mapToCli = mapVal;
					} else {
						rawToCli = rawToCli + ";" + rawVal;
						mapToCli = mapToCli + ";" + mapVal;
					}
					if (dialPlan.isInternal(mapVal) == true) {
						if (callType == 1) {
							callType = 2;
						} else if (callType == 3) {
							callType = 4;
						}
					}
				}
			}
		}
		monitor.handleCLI(fsmContext.sessionTime, sContext.channelId, rawFromCli,
				rawToCli, mapFromCli, mapToCli, callType);

		return pass(monitor);
	}

	@Override
	public FsmTransition onThrowable(Throwable t, CallEventListener monitor) {
		fsmLogger.error(sContext.sessionId + ": Unexpected", t);
		return fail(monitor);
	}
}
