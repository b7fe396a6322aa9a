/*
 * Tracks the SIPREC communication sessions of one recording session, keeping one SiprecSession per
 * comms-session id and wiring each to RTP audio streams. handleMetadata builds the
 * recording-session model on its first call and starts every session in it. Later calls merge
 * updates by version: they start new sessions, update changed ones and rebuild stream lists whose
 * size no longer matches. Streams are subscribed to brokers looked up by media-stream label, and
 * each path that drops a session first unsubscribes its streams from every broker. processMedia
 * drives each live session, and terminateAllSessions ends and clears them all.
 */
package com.dorlatro.appliance.sipms.sua.siprec.sm;

import com.dorlatro.appliance.ipc.MediaIpcStreamContext;
import com.dorlatro.appliance.ipc.rtp.RtpAudioIpcStream;
import com.dorlatro.media.AudioMediaFormat;
import com.dorlatro.protocol.rtp.nio.RtpPacketBroker;
import com.dorlatro.protocol.sip.siprec.SiprecException;
import com.dorlatro.protocol.sip.siprec.SiprecOrmUtility;
import com.dorlatro.protocol.sip.siprec.orm.SiprecCommsSession;
import com.dorlatro.protocol.sip.siprec.orm.SiprecMediaStream;
import com.dorlatro.protocol.sip.siprec.orm.SiprecRecordingSession;
import com.dorlatro.protocol.sip.siprec.xml.DataMode;
import com.dorlatro.protocol.sip.siprec.xml.RecordingSession;
import com.dorlatro.util.LogUtility;

import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SiprecSessionManager {
	private static Logger logger = LoggerFactory.getLogger(SiprecSessionManager.class);

	private SiprecSessionManagerContext smContext;
	private SiprecRecordingSession siprecRs;
	private Map<String, SiprecSession> siprecSessionMap;
	
	/**
	 * Builds one stream per media-stream id, all sharing one IPC context, and subscribes each to
	 * the broker for that stream's label. An id unknown to rs throws, but a label with no broker
	 * or no audio format is only logged and skipped, so the result can be shorter than msidSet.
	 */
	private List<RtpAudioIpcStream> getRtpStreams(SiprecRecordingSession rs, Set<String> msidSet) throws SiprecException {
		List<RtpAudioIpcStream> rsList = new LinkedList<RtpAudioIpcStream>();
		if (! msidSet.isEmpty()) {
			MediaIpcStreamContext misContext = new MediaIpcStreamContext();
			misContext.sessionTopicSender = smContext.sessionTopicSender;
			misContext.sessionTopicSeqNoGenerator = smContext.sessionTopicSeqNoGenerator;
			
			for (String msid : msidSet) {
				SiprecMediaStream siprecMs = rs.getSiprecMediaStream(msid);
				if (siprecMs == null) {
					throw new SiprecException("Unknown SIPrec media stream with id=" + msid);
				}
				
				RtpPacketBroker rtpBroker = smContext.rtpBrokerMap.get(siprecMs.label);
				if (rtpBroker == null) {
					LogUtility.warn(logger, smContext.rsSessionId, "No RTP stream with label= " + siprecMs.label);
					continue;
				}
				
				AudioMediaFormat amf = smContext.audioMediaFormatMap.get(siprecMs.label);
				if (amf == null) {
					LogUtility.warn(logger, smContext.rsSessionId, "No AMF for RTP stream with label= " + siprecMs.label);
					continue;
				}
				
				RtpAudioIpcStream rtpStream = new RtpAudioIpcStream(misContext, amf);
				rtpBroker.subscribe(rtpStream);
				rsList.add(rtpStream);
			}
		}
		return rsList;
	}
	
	/**
	 * Unsubscribes each stream from every broker in the map, not just one, so a stream is detached
	 * whichever label it was subscribed under.
	 */
	private void unlinkRtpBrokers(List<RtpAudioIpcStream> msList) {
		if (msList.isEmpty()) {
			return;
		}
		
		for (RtpAudioIpcStream rtpStream : msList) {
			Set<String> idSet = smContext.rtpBrokerMap.keySet();
			for (String id : idSet) {
				RtpPacketBroker rtpBroker = smContext.rtpBrokerMap.get(id);
				rtpBroker.unsubscribe(rtpStream);
			}
		}
	}
	
	/**
	 * A session that reports processing complete straight after startSession counts as a failed
	 * start: its streams are unsubscribed and it is never added to the map.
	 */
	private void startSession(SiprecRecordingSession rs, SiprecCommsSession cs) throws SiprecException {
		if (logger.isDebugEnabled()) {
			LogUtility.debug(logger, smContext.rsSessionId, "Starting processing of CS with session_id=" + cs.id + " ...");
		}
		
		SiprecSessionContext ssContext = new SiprecSessionContext();
		ssContext.sessionTopicSender = smContext.sessionTopicSender;
		ssContext.sessionTopicSeqNoGenerator = smContext.sessionTopicSeqNoGenerator;
		
		List<RtpAudioIpcStream> msList = getRtpStreams(rs, cs.msAssociationMap.keySet());
		SiprecSession ss = new SiprecSession(ssContext);
		ss.startSession(rs, cs, msList);
		if (ss.isProcessingComplete()) {
			unlinkRtpBrokers(msList);
			throw new SiprecException("Failed to start processing CS with session_id= " + cs.id);
		}
		
		siprecSessionMap.put(cs.id, ss);
		if (logger.isDebugEnabled()) {
			LogUtility.debug(logger, smContext.rsSessionId, 
					"Now processing of CS with session_id=" + cs.id
					+ ", streams=" + cs.msAssociationMap.size()
					);
		}
	}
	
	public SiprecSessionManager(SiprecSessionManagerContext smContext) {
		this.smContext = smContext;
		
		this.siprecRs = null;
		// Keyed by comms-session id and holding only sessions that started and have not completed.
		this.siprecSessionMap = new Hashtable<String, SiprecSession>();
	}

	public int getActiveSessionCount() {
		return siprecSessionMap.size();
	}
	
	public void handleMetadata(RecordingSession xmlRs, Date mdTimeStamp) 
						throws SiprecException {
		if (siprecRs == null) {
			// An empty CS list still leaves siprecRs set, so the next metadata call takes the
			// update branch.
			siprecRs = SiprecOrmUtility.createRecordingSession(smContext.rsSessionId, mdTimeStamp, xmlRs);
			if (siprecRs.csList.isEmpty()) {
				return;
			}
			
			for (SiprecCommsSession siprecCs : siprecRs.csList) {
				startSession(siprecRs, siprecCs);
			}
		} else {
			// complete metadata replaces the current state, so all running sessions are restarted
			if (xmlRs.getDataMode() == DataMode.COMPLETE) {
				terminateAllSessions();
				siprecRs.startTime = mdTimeStamp;
			}
			
			SiprecRecordingSession updatedRs = SiprecOrmUtility.updateRecordingSession(siprecRs, xmlRs);
			// A version not above the current one means nothing changed, and siprecRs stays as it
			// was.
			if (updatedRs.version <= siprecRs.version) {
				LogUtility.debug(logger, smContext.rsSessionId, "No meta data changes for RS");
				return;
			}
			
			for (SiprecCommsSession updatedCs : updatedRs.csList) {
				SiprecSession ss = siprecSessionMap.get(updatedCs.id);
				if (ss == null) {
					startSession(updatedRs, updatedCs);
					continue;
				}
				
				// Looks up the previous model of this CS by id so the two versions can be
				// compared.
				SiprecCommsSession siprecCs = null;
				for (SiprecCommsSession cs : siprecRs.csList) {
					if (cs.id.compareTo(updatedCs.id) == 0) {
						siprecCs = cs;
						break;
					}
				}
				// A CS with no earlier record or no higher version goes to the debug branch, and
				// its session keeps running unchanged.
				if (siprecCs != null && updatedCs.version > siprecCs.version) {
					ss.updateSession(updatedRs, updatedCs);
					if (ss.isProcessingComplete()) {
						unlinkRtpBrokers(ss.getMsList());
						siprecSessionMap.remove(updatedCs.id);
						continue;
					} else if (updatedCs.msAssociationMap.size() != ss.getMsList().size()) {
						LogUtility.warn(logger, smContext.rsSessionId,
								"Inconsitent MS association: " + updatedCs.msAssociationMap.size() + " != " + ss.getMsList().size()
								);
						unlinkRtpBrokers(ss.getMsList());
						
						List<RtpAudioIpcStream> msList = getRtpStreams(updatedRs, updatedCs.msAssociationMap.keySet());
						ss.updateMedia(msList);						
					}
				} else if (logger.isDebugEnabled()) {
					LogUtility.debug(logger, smContext.rsSessionId,
							"No meta data changes for CS with session_id=" + updatedCs.id
							);
				}
			}
			
			// The flushed model becomes the baseline for the next version comparison; a mismatch
			// between its CS count and the live sessions is only logged.
			siprecRs = SiprecOrmUtility.flushRecordingSession(updatedRs);
			if (siprecRs.csList.size() != siprecSessionMap.size()) {
				LogUtility.warn(logger, smContext.rsSessionId,
						"Inconsitent SIPrec ORM: " + siprecRs.csList.size() + " != " + siprecSessionMap.size()
						);
			}
		}
	}
	
	public void processMedia() {
		if (siprecSessionMap.isEmpty()) {
			return;
		}
		
		Set<String> idSet = siprecSessionMap.keySet();
		// Each session pulls its own media; the manager only visits every live entry once per
		// call.
		for (String id : idSet) {
			SiprecSession siprecSession = siprecSessionMap.get(id);
			siprecSession.processMedia();
		}
	}
	
	/**
	 * Ends each session and unsubscribes its streams before clearing the map, but keeps siprecRs.
	 */
	public void terminateAllSessions() {
		if (siprecSessionMap.isEmpty()) {
			return;
		}
		
		if (logger.isDebugEnabled()) {
			LogUtility.debug(logger, smContext.rsSessionId, 
					"Terminating " + siprecSessionMap.size() + " active sessions");
		}
		
		Set<String> idSet = siprecSessionMap.keySet();
		for (String id : idSet) {
			SiprecSession ss = siprecSessionMap.get(id);
			ss.endSession();
			unlinkRtpBrokers(ss.getMsList());
		}
		siprecSessionMap.clear();
	}
}
