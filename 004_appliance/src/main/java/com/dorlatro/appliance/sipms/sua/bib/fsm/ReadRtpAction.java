/*
 * Runs one media pass over the session's calls. It reads every stream of each active UAS, and
 * purges a UAS that is inactive, processing-complete and has no stream still holding IPC messages.
 * If any UAS was purged it calls updateMediaIpcMessageSequencer. It then routes whatever the
 * sequencer's getNext returns to the session topic, if a sequencer exists. A throwable is logged
 * and null is returned.
 */
package com.dorlatro.appliance.sipms.sua.bib.fsm;

import com.dorlatro.appliance.ipc.rtp.RtpAvpStream;
import com.dorlatro.appliance.sipms.sua.bib.uas.BibSipUAS;
import com.dorlatro.fsm.FsmBasicAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.ipc.topic.session.MediaIpcMessage;
import com.dorlatro.util.LogUtility;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ReadRtpAction extends FsmBasicAction {

	private static Logger logger = LoggerFactory.getLogger(ReadRtpAction.class);

	private BibServiceUAFsmContext fsmContext;
	private BibServiceUAFsmActionUtility fsmActionUtility;
	
	public ReadRtpAction(BibServiceUAFsmContext fsmContext, BibServiceUAFsmActionUtility fsmActionUtility) {
		this.fsmContext = fsmContext;
		
		this.fsmActionUtility = fsmActionUtility;
	}
	
	public void execute() {
		
		// Nothing is read or routed while no call exists.
		if (this.fsmContext.uasMap.isEmpty()) return;

		// The size is recorded before the loop and compared afterwards to detect purges.
		int sipUasCnt = this.fsmContext.uasMap.size();
		
		Set<String> callIdSet = this.fsmContext.uasMap.keySet();
		Iterator<String> callIdSetIter = callIdSet.iterator();
		// Removal goes through the key-set iterator, which removes the entry from uasMap during
		// iteration.
		while (callIdSetIter.hasNext()) {
			String callId = callIdSetIter.next();
				
			BibSipUAS sipUas = this.fsmContext.uasMap.get(callId);
		
			Vector<RtpAvpStream> rtpAvpStreamVector = sipUas.getRtpAvpStreams();
			
			// An inactive UAS is never read. One that is inactive but not yet complete keeps its
			// entry.
			if (!sipUas.isActive()) {
				if (sipUas.isProcessingComplete()) {
				
					// A finished UAS is purged once none of its streams has pending IPC messages
					boolean zombeUas = (rtpAvpStreamVector == null || rtpAvpStreamVector.isEmpty());
					if (!zombeUas) {
						// For example, with two streams where only the second has pending IPC
						// messages, the UAS is kept; when neither has any, it is purged.
						zombeUas = true;
						
						for (RtpAvpStream rtpAvpStream : rtpAvpStreamVector) {
							if (rtpAvpStream.hasIpcMessages()) {
								zombeUas = false;
								break;
							}
						}
					}
				
					if (zombeUas) {
						if (logger.isDebugEnabled()) {
							LogUtility.debug(logger, this.fsmContext.sessionId, "Purging zombe BiB SIP UAS with Call-ID: " + callId);
						}
						
						callIdSetIter.remove();
					}
				}
				
				continue;
			}
			

			if (rtpAvpStreamVector != null && !rtpAvpStreamVector.isEmpty()) {
				for (RtpAvpStream rtpAvpStream : rtpAvpStreamVector) {
					rtpAvpStream.read();
				}
			}
		}
		
		
		// Only a purge changes the size during this loop, so the sequencer update runs only after
		// at least one UAS was removed.
		if (sipUasCnt != this.fsmContext.uasMap.size()) {
			this.fsmActionUtility.updateMediaIpcMessageSequencer();
		}
		
		if (this.fsmContext.mediaMessageSequencer == null) return;

		// An empty list ends the pass. Otherwise each returned message is routed under this
		// session's id.
		List<MediaIpcMessage> ipcMsgList = this.fsmContext.mediaMessageSequencer.getNext();
		if (ipcMsgList.isEmpty()) {
			return;
		}
		
		for (MediaIpcMessage ipcMsg : ipcMsgList) {
			this.fsmContext.suaContext.sessionTopicSender.route(ipcMsg, this.fsmContext.sessionId);
		}
	}
	
	public FsmTransition onThrowable(Throwable t) {
		LogUtility.error(logger, this.fsmContext.sessionId, "Unexpected", t);
		return null;
	}
}
