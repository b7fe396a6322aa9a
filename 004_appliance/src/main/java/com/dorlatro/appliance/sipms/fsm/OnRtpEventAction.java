/*
 * On each RTP tick, lets every service UA in suaMap process RTP and then drops those that report
 * processing complete. An RtpException from one UA is logged with its Call-ID and does not stop
 * the loop over the others. When the map ends up empty, lastUaTransition is returned; otherwise
 * null.
 */
package com.dorlatro.appliance.sipms.fsm;

import com.dorlatro.appliance.sipms.sua.SipServiceUA;
import com.dorlatro.fsm.FsmGenericAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.protocol.rtp.RtpException;
import com.dorlatro.util.LogUtility;

import java.util.Iterator;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class OnRtpEventAction extends FsmGenericAction<Object> {

	private static Logger logger = LoggerFactory.getLogger(OnRtpEventAction.class);

	private SipMediaServerFsmContext fsmContext;
	private FsmTransition lastUaTransition;
	
	public OnRtpEventAction(SipMediaServerFsmContext fsmContext) {
		this(fsmContext, null);
	}

	public OnRtpEventAction(SipMediaServerFsmContext fsmContext, FsmTransition lastUaTransition) {
		this.fsmContext = fsmContext;
		this.lastUaTransition = lastUaTransition;
	}

	public void setLastUaTransition(FsmTransition lastUaTransition) {
		this.lastUaTransition = lastUaTransition;
	}

	@Override
	public FsmTransition execute(Object argument) {
		
		Set<String> callIdSet = fsmContext.suaMap.keySet();
		// An explicit iterator is used so entries can be removed during the loop through
		// callIdItr.remove(). Removing through the map itself while iterating is not allowed for
		// the standard java.util maps.
		Iterator<String> callIdItr = callIdSet.iterator();
		while (callIdItr.hasNext()) {
			
			String callId = callIdItr.next();
			SipServiceUA ua = fsmContext.suaMap.get(callId);
			try {
				ua.processRtp();
				
			} catch(RtpException e) {
				
				LogUtility.error(logger, callId, "Cannot process RTP", e);
				
			} finally {
		
				// This check sits in finally, so completion is tested whether processRtp returned,
				// threw RtpException or threw something else. A UA that completed while failing is
				// still removed.
				if (ua.isProcessingComplete()) {
					if (logger.isDebugEnabled()) {
						LogUtility.debug(logger, callId, "Done processing SIP session");
					}
					callIdItr.remove();
				}
			}
		}

		return fsmContext.suaMap.isEmpty() ? lastUaTransition : null;
	}
}
