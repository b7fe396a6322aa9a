/*
 * Handles a SIP re-INVITE for a SIPREC recording session. It parses the multipart body for an SDP
 * re-offer and rs-metadata, merges the metadata into the context's recording session and applies
 * the changes in a fixed order. Changed existing communication sessions are ended or updated
 * first. Then, if the current SDP answer no longer fits the re-offer, a new answer and new RTP
 * streams are built and running sessions are moved onto them, and only after that are newly added
 * sessions started. Each session's lifecycle goes out as ANNOUNCEMENT/START, UPDATE or END IPC
 * messages over a per-session route with its own sequence numbers. On success the merged metadata
 * replaces the context's copy and a 200 OK carrying the answer is sent.
 */
package com.dorlatro.appliance.sipms.sua.siprec.fsm;

import com.dorlatro.appliance.ipc.rtp.RtpAvpStream;
import com.dorlatro.appliance.sipms.sua.SipServiceUAContext;
import com.dorlatro.fsm.FsmPassFailAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.ipc.topic.session.MediaIpcMessage;
import com.dorlatro.ipc.topic.session.MediaIpcMessageProvider;
import com.dorlatro.ipc.topic.session.MediaIpcMessageSequencer;
import com.dorlatro.ipc.topic.session.SessionIpcMessage;
import com.dorlatro.ipc.topic.session.SessionIpcMessageType;
import com.dorlatro.metadata.Participant;
import com.dorlatro.metadata.SessionEndReason;
import com.dorlatro.metadata.SessionMetaData;
import com.dorlatro.metadata.xml.SessionMetaDataXmlUtility;
import com.dorlatro.protocol.sip.siprec.SiprecException;
import com.dorlatro.protocol.sip.siprec.SiprecOrmUtility;
import com.dorlatro.protocol.sip.siprec.SiprecXmlUtility;
import com.dorlatro.protocol.sip.siprec.orm.SiprecCommsSession;
import com.dorlatro.protocol.sip.siprec.orm.SiprecMediaStream;
import com.dorlatro.protocol.sip.siprec.orm.SiprecParticipant;
import com.dorlatro.protocol.sip.siprec.orm.SiprecRecordingSession;
import com.dorlatro.protocol.sip.siprec.xml.RecordingSession;
import com.dorlatro.util.LogUtility;

import gov.nist.javax.sip.message.Content;
import gov.nist.javax.sip.message.MultipartMimeContent;
import gov.nist.javax.sip.message.SIPRequest;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.sdp.SdpException;
import javax.sdp.SdpParseException;
import javax.sdp.SessionDescription;
import javax.sip.RequestEvent;
import javax.sip.ServerTransaction;
import javax.sip.header.ContentTypeHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;
import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pass/fail FSM action run on a re-INVITE RequestEvent: execute returns pass() on success or
 * fail() otherwise, and onThrowable turns any uncaught error into a 500 followed by fail().
 */
public class OnSipReinviteAction extends FsmPassFailAction<RequestEvent> {
	
	private static Logger logger = LoggerFactory.getLogger(OnSipReinviteAction.class);
	
	/**
	 * Shared per-recording-session state: current siprec metadata, offer and answer SDPs, the
	 * active RTP stream vector and the media sequencer map keyed by CS id.
	 */
	private SiprecRSServiceUAFsmContext fsmContext;
	
	/**
	 * Cached from fsmContext in the constructor; supplies the SIP and SDP helpers, session topic
	 * sender, sequence generator and RTP address allocator.
	 */
	private SipServiceUAContext suaContext;
	
	private SiprecRSServiceUAFsmActionUtility fsmActionUtility;
	
	/**
	 * Metadata of sessions announced by startSiprecCs, so that fail() can send an INTERNAL_ERROR
	 * END for each of them.
	 */
	private List<SessionMetaData> newSmdList;
	
	/**
	 * RTP streams built for a new SDP answer; it is non-null only from their creation until the
	 * switch-over, so fail() closes and releases only streams the context has not adopted.
	 */
	private Vector<RtpAvpStream> newRtpStreamVector;
	
	/**
	 * Transaction of the re-INVITE being handled, kept in a field so onThrowable can still answer
	 * it with 500.
	 */
	private ServerTransaction sipServerTxn;
	
	/**
	 * Announces a new CS: it starts its sequence, opens a route, and sends ANNOUNCEMENT with XML
	 * metadata followed by START. It then starts each current RTP stream whose label matches a
	 * media label of the CS. Returns false if the payload cannot be serialized or a stream fails
	 * to start.
	 */
	private boolean startSiprecCs(SiprecCommsSession siprecCs) {
		
		if(logger.isDebugEnabled()) {
			LogUtility.debug(logger, fsmContext.siprecRsSessionId,
				"Starting processing of CS with session_id="+siprecCs.id+" ...");
		}
		
		// create a session meta data from siprec metadata
		SessionMetaData smd = fsmActionUtility.createSessionMetaData(siprecCs);
		
		// create session topic sequence generator
		suaContext.sessionTopicSeqNoGenerator.startSequence(smd.getSessionId());
		
		// publish session meta data
		SessionIpcMessage sessionIpcMsg = new SessionIpcMessage();
		sessionIpcMsg.messageType = SessionIpcMessageType.ANNOUNCEMENT;
		// startSequence above must come first for this session id; ANNOUNCEMENT and START then
		// take consecutive numbers from it.
		sessionIpcMsg.sequenceNumber = 
				suaContext.sessionTopicSeqNoGenerator.getNextSeqNo(smd.getSessionId());
		sessionIpcMsg.sessionId = smd.getSessionId();
		sessionIpcMsg.timeStamp = smd.getStartDateTime().getTime();
		
		try {
			sessionIpcMsg.messagePayload = SessionMetaDataXmlUtility.toXmlBytes(smd);
		} catch (JAXBException e) {
			LogUtility.error(logger, fsmContext.siprecRsSessionId,
				"Cannot create IPC payload", e);
			// No route is open yet and the smd is not in newSmdList, so only the sequence needs
			// ending and fail() sends no END for this session.
			suaContext.sessionTopicSeqNoGenerator.endSequence(smd.getSessionId());
			return false;
		}
		
		// open session route to recorder
		suaContext.sessionTopicSender.openRoute(smd.getSessionId());
		// The route opened just above must exist before any message for this session id is routed.
		suaContext.sessionTopicSender.route(sessionIpcMsg, smd.getSessionId());

		// publish a session start message
		sessionIpcMsg = new SessionIpcMessage();
		sessionIpcMsg.messageType = SessionIpcMessageType.START;
		sessionIpcMsg.sequenceNumber = 
				suaContext.sessionTopicSeqNoGenerator.getNextSeqNo(smd.getSessionId());
		sessionIpcMsg.sessionId = smd.getSessionId();
		sessionIpcMsg.timeStamp = smd.getStartDateTime().getTime();
		suaContext.sessionTopicSender.route(sessionIpcMsg, smd.getSessionId());
		
		// save the new session meta data for error cleanup
		newSmdList.add(smd);
		
		// start processing of media streams, if any
		if(siprecCs.msList.isEmpty()==false) {
			
			Vector<MediaIpcMessageProvider> providerVector = new Vector<MediaIpcMessageProvider>();
			
			for(SiprecMediaStream siprecMs : siprecCs.msList) {
				
				// Stream ids are 2 plus the stream's index in the context vector, e.g. index 0
				// gets 2 and index 1 gets 3; restartSiprecCsStreams continues numbering past the
				// highest id.
				for(int idx=0; idx < fsmContext.rtpAvpStreamVector.size(); ++idx) {
					
					RtpAvpStream rtpAvpStream = fsmContext.rtpAvpStreamVector.get(idx);
					
					// compareTo equal to 0 means the label strings are equal.
					if(rtpAvpStream.getLabel().compareTo(siprecMs.label)==0) {
						try {
							rtpAvpStream.start(smd.getSessionId(), 2 + idx, 
									smd.getStartDateTime().getTime());
							
						} catch (IOException e) {
							LogUtility.error(logger, fsmContext.siprecRsSessionId, "Cannot start RTP processing", e);
							// The smd is already in newSmdList at this point, so fail() will send
							// an END for this session.
							return false;
						}
						
						providerVector.add(rtpAvpStream);
						
					} // if(matching label)
					
				} // for(rtpAvpStream)
				
				// The provider vector collects across all media streams of this CS, so each pass
				// replaces the map entry with a sequencer over every provider matched so far.
				if(providerVector.isEmpty()==false) {
					fsmContext.mediaMessageSequencerMap.put(
							siprecCs.id, new MediaIpcMessageSequencer(providerVector));
				}
				
			} // for(mediaStream)
			
		} // if(!streamList.empty)
		
		if(logger.isDebugEnabled()) {
			LogUtility.debug(logger, fsmContext.siprecRsSessionId,
				"Now processing of CS with session_id="+siprecCs.id+
				", streams="+siprecCs.msList.size());
		}
		
		return true;
	}
	
	/**
	 * Ends a CS that the re-INVITE gives a stop time. It flushes and then stops its matching
	 * streams, forwards any pending sequenced media messages, and sends END with NORMAL reason.
	 * Finally it closes the route and the sequence.
	 */
	private void endSiprecCs(SiprecCommsSession siprecCs) {
		
		if(logger.isDebugEnabled()) {
			LogUtility.debug(logger, fsmContext.siprecRsSessionId,
				"Ending processing of CS with session_id="+siprecCs.id+" ...");
		}
		
		// The end time starts at the metadata stop time and is raised to the latest last timestamp
		// among the flushed streams, e.g. stop 1000 with streams at 990 and 1020 gives 1020.
		long sessionEndTime = siprecCs.stopTime.getTime();
		
		// flush media-streams, if any
		if(siprecCs.msList.isEmpty()==false && fsmContext.rtpAvpStreamVector!=null) {
			
			// force flush media streams before end session
			for(SiprecMediaStream siprecMs : siprecCs.msList) {
				
				for(RtpAvpStream rtpAvpStream : fsmContext.rtpAvpStreamVector) {
					
					// The break means only the first stream with a given label is handled for each
					// media entry.
					if(rtpAvpStream.getLabel().compareTo(siprecMs.label)==0) {
						rtpAvpStream.flush();
						sessionEndTime = sessionEndTime<rtpAvpStream.getLastTimeStamp()? 
								rtpAvpStream.getLastTimeStamp(): sessionEndTime;
						break;
					}
				}
			} // for(rtpAvpStream)
			
			// All flushes finish before any stop, so every stream is stopped at the same final end
			// time.
			for(SiprecMediaStream siprecMs : siprecCs.msList) {
				
				for(RtpAvpStream rtpAvpStream : fsmContext.rtpAvpStreamVector) {
					
					if(rtpAvpStream.getLabel().compareTo(siprecMs.label)==0) {
						rtpAvpStream.stop(sessionEndTime);
						break;
					}
				}
			} // for(rtpAvpStream)
			
			// cleanup orphaned  media ipc messages
			MediaIpcMessageSequencer msgSequencer =
					fsmContext.mediaMessageSequencerMap.get(siprecCs.id);
			
			if(msgSequencer != null) {
				// Messages still held by the CS sequencer are routed ahead of END, and the
				// sequencer is then dropped because the streams are stopped.
				List<MediaIpcMessage> ipcMsgList = msgSequencer.getAll();
				
				// forward each sequenced message
				for(MediaIpcMessage ipcMsg : ipcMsgList) {
					fsmContext.suaContext.sessionTopicSender.route(ipcMsg, ipcMsg.sessionId);
				}
				
				fsmContext.mediaMessageSequencerMap.remove(siprecCs.id);
			}
		}
		
		// When flushing moved the end later, the stop time, the disassociate time and each
		// participant's disassociate time are rewritten so the END metadata matches the media.
		if(sessionEndTime!=siprecCs.stopTime.getTime()) {
			
			// update end-of-session time with flush time
			LogUtility.warn(logger, fsmContext.siprecRsSessionId, 
					"Adjusting stop-time from "+siprecCs.stopTime.getTime()+" to "+sessionEndTime);
			
			siprecCs.stopTime = new Date(sessionEndTime);
			siprecCs.disassociateTime = siprecCs.stopTime;
			
			for(SiprecParticipant siprecP : siprecCs.pList) {
				siprecP.disassociateTime = siprecCs.stopTime;
			}
		}
		
		// generate session-end meta-data
		SessionMetaData smd = fsmActionUtility.createSessionMetaData(siprecCs);
		smd.setEndReason(SessionEndReason.NORMAL);
		
		SessionIpcMessage sessionIpcMsg = new SessionIpcMessage();
		sessionIpcMsg.messageType = SessionIpcMessageType.END;
		sessionIpcMsg.sequenceNumber =
			suaContext.sessionTopicSeqNoGenerator.getNextSeqNo(smd.getSessionId());
		sessionIpcMsg.sessionId = smd.getSessionId();
		sessionIpcMsg.timeStamp = smd.getEndDateTime().getTime();
		
		try {
			sessionIpcMsg.messagePayload = SessionMetaDataXmlUtility.toXmlBytes(smd);
		} catch (JAXBException e) {
			// Even if the payload cannot be built, END is still routed and the route and sequence
			// are closed.
			LogUtility.error(logger, fsmContext.siprecRsSessionId,
				"Cannot create IPC payload", e);
		}
		
		suaContext.sessionTopicSender.route(sessionIpcMsg, smd.getSessionId());
		// END is the last message on this route, after which the sequence for the session id is
		// released.
		suaContext.sessionTopicSender.closeRoute(smd.getSessionId());
		suaContext.sessionTopicSeqNoGenerator.endSequence(smd.getSessionId());
		
		if(logger.isDebugEnabled()) {
			LogUtility.debug(logger, fsmContext.siprecRsSessionId,
				"Done processing of CS with session_id="+siprecCs.id);
		}
	}
	
	/**
	 * Reports a metadata change for a CS that keeps running. It flushes the matching streams and
	 * forwards pending sequenced media messages, then sends UPDATE with fresh metadata. The route,
	 * sequence and sequencer all stay in place.
	 */
	private void updateSiprecCsMetadata(SiprecCommsSession siprecCs) {
		
		if(logger.isDebugEnabled()) {
			LogUtility.debug(logger, fsmContext.siprecRsSessionId,
				"Updating meta data for CS with session_id="+siprecCs.id+" ...");
		}
		
		// Becomes the UPDATE timestamp: the latest last timestamp of the flushed streams, and it
		// stays 0 when the CS has no media, there is no stream vector or no label matches.
		long streamEndTime = 0L;
		
		// flush media-streams, if any
		if(siprecCs.msList.isEmpty()==false && fsmContext.rtpAvpStreamVector!=null) {
			
			// force flush media streams before metadata update
			for(SiprecMediaStream siprecMs : siprecCs.msList) {
				
				for(RtpAvpStream rtpAvpStream : fsmContext.rtpAvpStreamVector) {
					
					if(rtpAvpStream.getLabel().compareTo(siprecMs.label)==0) {
						rtpAvpStream.flush();
						streamEndTime = streamEndTime<rtpAvpStream.getLastTimeStamp()? 
								rtpAvpStream.getLastTimeStamp(): streamEndTime;
						break;
					}
				}
			} // for(rtpAvpStream)
			
			// cleanup orphaned media ipc messages, if exists
			MediaIpcMessageSequencer msgSequencer =
					fsmContext.mediaMessageSequencerMap.get(siprecCs.id);
			
			// Unlike endSiprecCs, the sequencer is not removed here, because the streams keep
			// producing messages.
			if(msgSequencer != null) {
				List<MediaIpcMessage> ipcMsgList = msgSequencer.getAll();
				
				// forward each sequenced message
				for(MediaIpcMessage ipcMsg : ipcMsgList) {
					fsmContext.suaContext.sessionTopicSender.route(ipcMsg, ipcMsg.sessionId);
				}
			}
		}
		
		// generate session-update meta-data
		SessionMetaData smd = fsmActionUtility.createSessionMetaData(siprecCs);
		
		SessionIpcMessage sessionIpcMsg = new SessionIpcMessage();
		sessionIpcMsg.messageType = SessionIpcMessageType.UPDATE;
		sessionIpcMsg.sequenceNumber =
			suaContext.sessionTopicSeqNoGenerator.getNextSeqNo(smd.getSessionId());
		sessionIpcMsg.sessionId = smd.getSessionId();
		sessionIpcMsg.timeStamp = streamEndTime;
		
		try {
			sessionIpcMsg.messagePayload = SessionMetaDataXmlUtility.toXmlBytes(smd);
		} catch (JAXBException e) {
			LogUtility.error(logger, fsmContext.siprecRsSessionId,
				"Cannot create IPC payload", e);
		}
		suaContext.sessionTopicSender.route(sessionIpcMsg, smd.getSessionId());
		
		if(logger.isDebugEnabled()) {
			LogUtility.debug(logger, fsmContext.siprecRsSessionId,
				"Updated meta data for CS with session_id="+siprecCs.id);
		}
	}
	
	/**
	 * Moves a running CS from the old RTP streams to those in newRtpStreamVector. It flushes the
	 * matching old streams to find the latest timestamp and the highest stream id, stops them at
	 * that time, and forwards and drops the CS sequencer. It then starts the matching new streams
	 * with ids that continue the numbering and installs a new sequencer. Returns false if a new
	 * stream fails to start.
	 */
	private boolean restartSiprecCsStreams(SiprecCommsSession siprecCs) {
		
		if(logger.isDebugEnabled()) {
			LogUtility.debug(logger, fsmContext.siprecRsSessionId,
				"Re-starting streams for CS with session_id="+siprecCs.id+" ...");
		}
		
		// create a session meta data from siprec metadata
		SessionMetaData smd = fsmActionUtility.createSessionMetaData(siprecCs);
		
		// The metadata is built only to supply the session id passed to the new streams.
		long streamEndTime = 0L;
		int lastStreamId = 0;
		
		// flush media-streams, if any
		for(SiprecMediaStream siprecMs : siprecCs.msList) {
			
			for(RtpAvpStream rtpAvpStream : fsmContext.rtpAvpStreamVector) {
				
				if(rtpAvpStream.getLabel().compareTo(siprecMs.label)==0) {
					rtpAvpStream.flush();
					streamEndTime = streamEndTime<rtpAvpStream.getLastTimeStamp()? 
							rtpAvpStream.getLastTimeStamp(): streamEndTime;
					// Tracks the highest old stream id, e.g. old ids 2 and 3 make the new streams
					// start at 4, then 5, so ids stay unique within the session.
					lastStreamId = lastStreamId<rtpAvpStream.getStreamId()?
							rtpAvpStream.getStreamId(): lastStreamId;
					break;
				}
			}
		} // for(rtpAvpStream)
		
		// stop old streams first
		for(SiprecMediaStream siprecMs : siprecCs.msList) {
			
			for(RtpAvpStream rtpAvpStream : fsmContext.rtpAvpStreamVector) {
				
				if(rtpAvpStream.getLabel().compareTo(siprecMs.label)==0) {
					// The old streams stop at the same time the new streams are started with, so
					// media timestamps carry on across the switch.
					rtpAvpStream.stop(streamEndTime);
					break;
				}
			}
		} // for(rtpAvpStream)
		
		// cleanup orphaned media ipc messages
		MediaIpcMessageSequencer msgSequencer =
				fsmContext.mediaMessageSequencerMap.get(siprecCs.id);
		
		if(msgSequencer != null) {
			List<MediaIpcMessage> ipcMsgList = msgSequencer.getAll();
			
			// forward each sequenced message
			for(MediaIpcMessage ipcMsg : ipcMsgList) {
				fsmContext.suaContext.sessionTopicSender.route(ipcMsg, ipcMsg.sessionId);
			}
			
			fsmContext.mediaMessageSequencerMap.remove(siprecCs.id);
		}
		
		// now start new streams
		Vector<MediaIpcMessageProvider> providerVector = new Vector<MediaIpcMessageProvider>();
		
		for(SiprecMediaStream siprecMs : siprecCs.msList) {
			
			// Every matching new stream is started here, whereas only the first matching old
			// stream per label was flushed and stopped.
			for(RtpAvpStream rtpAvpStream : newRtpStreamVector) {
				
				if(rtpAvpStream.getLabel().compareTo(siprecMs.label)==0) {
					lastStreamId += 1;
					
					try {
						rtpAvpStream.start(smd.getSessionId(), lastStreamId, streamEndTime);
						
					} catch (IOException e) {
						LogUtility.error(logger, fsmContext.siprecRsSessionId, "Cannot start RTP processing", e);
						// The caller answers 500 and fail() closes the new streams, because the
						// context has not switched to them yet.
						return false;
					}
					
					providerVector.add(rtpAvpStream);
					
				} // if(matching label)
			} // for(rtpAvpStream)
			
		} // for(mediaStream)
		
		if(providerVector.isEmpty()==false) {
			fsmContext.mediaMessageSequencerMap.put(
					siprecCs.id, new MediaIpcMessageSequencer(providerVector));
		}
		
		if(logger.isDebugEnabled()) {
			LogUtility.debug(logger, fsmContext.siprecRsSessionId,
				"Re-started streams for CS with session_id="+siprecCs.id);
		}
		return true;
	}
	
	/**
	 * Builds the action with null pass and fail transitions.
	 */
	public OnSipReinviteAction(
			SiprecRSServiceUAFsmContext fsmContext,
			SiprecRSServiceUAFsmActionUtility fsmActionUtility) {
		this(fsmContext, fsmActionUtility, null, null);
	}

	public OnSipReinviteAction(
			SiprecRSServiceUAFsmContext fsmContext,
			SiprecRSServiceUAFsmActionUtility fsmActionUtility,
			FsmTransition passTransition, FsmTransition failTransition) {
		
		super(passTransition, failTransition);
		
		this.fsmContext = fsmContext;
		this.suaContext = this.fsmContext.suaContext;
		
		this.fsmActionUtility = fsmActionUtility;
		
		// Created once per action instance; startSiprecCs appends to it and fail() reads it.
		this.newSmdList = new ArrayList<SessionMetaData>();
		this.newRtpStreamVector = null;
		this.sipServerTxn = null;
	}

	/**
	 * Failure cleanup. Each session started by this action is ended with zero duration and
	 * INTERNAL_ERROR reason, and its route and sequence are closed. New streams not yet adopted
	 * are closed and their addresses released. EndProcessingAction then runs before the parent
	 * fail transition is returned.
	 */
	@Override
	protected FsmTransition fail(RequestEvent argument) {
		
		// clean up new session meta datas, if any
		for(SessionMetaData smd : newSmdList) {
			
			// Setting the end time to the start time makes the END timestamp equal the announced
			// start time.
			smd.setEndDateTime(smd.getStartDateTime());
			smd.setDuration(0L);
			
			smd.setEndReason(SessionEndReason.INTERNAL_ERROR);
			
			if(smd.getParticipants()!=null) {
				for(Participant p : smd.getParticipants()) {
					// Participants that already have a leave time keep it, and the rest get leave
					// equal to join with zero duration.
					if(p.getLeaveDateTime()!=null) {
						continue;
					}
					p.setLeaveDateTime(p.getJoinDateTime());
					p.setDuration(0L);
				}
			}
				
			SessionIpcMessage sessionIpcMsg = new SessionIpcMessage();
			sessionIpcMsg.messageType = SessionIpcMessageType.END;
			sessionIpcMsg.sequenceNumber =
				suaContext.sessionTopicSeqNoGenerator.getNextSeqNo(smd.getSessionId());
			sessionIpcMsg.sessionId = smd.getSessionId();
			sessionIpcMsg.timeStamp = smd.getEndDateTime().getTime();
			
			try {
				sessionIpcMsg.messagePayload = SessionMetaDataXmlUtility.toXmlBytes(smd);
			} catch (JAXBException e) {
				LogUtility.error(logger, fsmContext.siprecRsSessionId,
					"Cannot create IPC payload", e);
			}
			
			suaContext.sessionTopicSender.route(sessionIpcMsg, smd.getSessionId());
			suaContext.sessionTopicSender.closeRoute(smd.getSessionId());
			suaContext.sessionTopicSeqNoGenerator.endSequence(smd.getSessionId());
			
		} // for(smdList)
		
		// cleanup any new rtp streams not yet applied
		if(newRtpStreamVector!=null) {
			// After a successful switch newRtpStreamVector is null, so the streams now owned by
			// the context are never closed here.
			for(RtpAvpStream rtpAvpStream : newRtpStreamVector) {
				rtpAvpStream.close();
				
				if(logger.isDebugEnabled()) {
					LogUtility.debug(logger, fsmContext.siprecRsSessionId,
						"Releasing RTP port: " + rtpAvpStream.getRtpSocketAddress().getPort());
				}
				
				suaContext.rtpAddressAllocator.releaseRtpSocketAddress(
						rtpAvpStream.getRtpSocketAddress());
			}
		}
		
		// end processing on failure
		EndProcessingAction endProcessingAction =
				new EndProcessingAction(fsmContext, fsmActionUtility);
		// Runs on the same context and utility, after this action's own cleanup has finished.
		endProcessingAction.execute();
		
		return super.fail(argument);
	}

	@Override
	public FsmTransition execute(RequestEvent event) {
		
		// process the given SIP re-INVITE
		sipServerTxn = suaContext.sipHelper.getServerTransaction(event);
		
		// Without a server transaction the event passes with no response and no processing.
		if(sipServerTxn==null) {
			return pass(event);
		}
		
		Request sipRequest = event.getRequest();
		// The cast to the NIST SIPRequest gives access to multipart body parsing.
		SIPRequest sipRequestExt = (SIPRequest) sipRequest;
		// get the content from the message
		MultipartMimeContent multipartContent = null;
		
		try {
			multipartContent= sipRequestExt.getMultipartMimeContent();
		} catch (ParseException e1) {
			LogUtility.error(logger, fsmContext.siprecRsSessionId, 
				"Cannot extract multipart content from re-INVITE", e1);
			// fail() sends no SIP response itself, so each error path answers the transaction
			// before calling it.
			suaContext.sipHelper.sendResponse(500, sipServerTxn);
			return fail(event);
		}
		
		// clear fields for re-INVITE processing
		SessionDescription reOfferSd = null;
		SiprecRecordingSession siprecRsReinvite = null;
		
		// iterate through the contents and process each part
		Iterator<Content> cItr = multipartContent.getContents();
		
		// Parts whose subtype is neither sdp nor rs-metadata are ignored, and if a subtype
		// repeats, the last part of that subtype wins.
		while(cItr.hasNext()) {
			
			Content c = cItr.next();
			ContentTypeHeader contentTypeHeader = c.getContentTypeHeader();
			
			if("sdp".compareTo(contentTypeHeader.getContentSubType())==0) {
				// process an SDP re-offer
				try {
					reOfferSd = suaContext.sdpHelper.getSessionDescription(
								(String) c.getContent());
					
				} catch (SdpParseException e) {
					LogUtility.error(logger, fsmContext.siprecRsSessionId,
						"Invalid SD re-offer", e);
					// A body part that cannot be parsed gets 415, while metadata that parses but
					// cannot be merged gets 500.
					suaContext.sipHelper.sendResponse(
						415, sipServerTxn);
					return fail(event);
				}
				
			} else if("rs-metadata".compareTo(contentTypeHeader.getContentSubType())==0) {
				// process siprec meta data
				RecordingSession xmlRs = null;
				
				try {
					xmlRs = SiprecXmlUtility.getRecordingSession((String) c.getContent());
					
				} catch (SiprecException e) {
					LogUtility.error(logger, fsmContext.siprecRsSessionId,
						"Invalid SIPrec metadata", e);
					suaContext.sipHelper.sendResponse(
						415, sipServerTxn);
					return fail(event);
				}
				
				try {
					// The merge result, not the context copy, carries the new versions that are
					// compared below.
					siprecRsReinvite =
							SiprecOrmUtility.updateRecordingSession(fsmContext.siprecRs, xmlRs);
					
				} catch (SiprecException e) {
					LogUtility.error(logger, fsmContext.siprecRsSessionId,
						"Cannot process SIPrec metadata", e);
					suaContext.sipHelper.sendResponse(
						500, sipServerTxn);
					return fail(event);
				}
				
			} // if(contentSubType)
		}
		
		// verify requirements - must have an SDP offer and recording session
		if(reOfferSd==null) {
			LogUtility.error(logger, fsmContext.siprecRsSessionId,
				"Missing SDP re-offer");
			// Both the SDP re-offer and the metadata are required, and a request missing either
			// one gets 400.
			suaContext.sipHelper.sendResponse(
				400, sipServerTxn);
			return fail(event);
		}
		
		if(siprecRsReinvite==null) {
			LogUtility.error(logger, fsmContext.siprecRsSessionId,
				"Missing SIPrec metadata");
			suaContext.sipHelper.sendResponse(
				400, sipServerTxn);
			return fail(event);
		}
		
		// process meta data changes first, as needed
		if(siprecRsReinvite.version > fsmContext.siprecRs.version) {
			
			// Runs only when the merged RS version is higher than the current one. Sessions are
			// matched through indexOf, and so by SiprecCommsSession equality.
			for(SiprecCommsSession siprecCsReinvite : siprecRsReinvite.csList) {
				
				int idx = fsmContext.siprecRs.csList.indexOf(siprecCsReinvite);
				
				// new sessions are started last
				if(idx < 0) {
					// Sessions not yet in the current RS are started last, once the final RTP
					// streams are in place.
					continue;
				}
				
				SiprecCommsSession siprecCs = fsmContext.siprecRs.csList.get(idx);
				
				// A CS whose version is not newer sends nothing.
				if(siprecCsReinvite.version <= siprecCs.version) {
					if(logger.isDebugEnabled()) {
						LogUtility.debug(logger, fsmContext.siprecRsSessionId,
							"No meta data changes for CS with session_id="+siprecCs.id);
					}
					continue;
				}
				
				// A stop time ends the CS, and otherwise its changed metadata is sent as an
				// UPDATE.
				if(siprecCsReinvite.stopTime!=null) {
					// end this session
					endSiprecCs(siprecCsReinvite);
					
				} else {
					// resend the update meta data
					updateSiprecCsMetadata(siprecCsReinvite);
				}
			}
			
		} else {
			if(logger.isDebugEnabled()) {
				LogUtility.debug(logger, fsmContext.siprecRsSessionId, "No meta data changes for RS");
			}
		}
		
		// process SDP offer/answer changes, if needed
		boolean isSdpAnswerOk = false;
		
		try {
			// Checks whether the current answer still fits the re-offer; if it does, the existing
			// streams are kept.
			isSdpAnswerOk =
				suaContext.sdpHelper.isAnswerForOfferSessionDescription(fsmContext.answerSd, reOfferSd);
		} catch (SdpException e) {
			LogUtility.error(logger, fsmContext.siprecRsSessionId,
				"Cannot configure RTP streams", e);
			suaContext.sipHelper.sendResponse(
					500, sipServerTxn);
			return fail(event);
		}
		
		if(isSdpAnswerOk==false) {
			if(logger.isDebugEnabled()) {
				LogUtility.debug(logger, fsmContext.siprecRsSessionId,
					"SD re-offer requires new answer");
			}
			// change offer to the re-offer before getting new answer
			fsmContext.offerSd = reOfferSd;
			
			// get an answer for the given re-offer
			try {
				// The offer is replaced first so the new answer is derived from the re-offer; both
				// stay replaced even if a later step fails.
				fsmContext.answerSd =
					suaContext.sdpHelper.getAnswerSessionDescription(fsmContext.offerSd);
			} catch (SdpException e) {
				LogUtility.error(logger, fsmContext.siprecRsSessionId,
					"Cannot create an SD answer", e);
				suaContext.sipHelper.sendResponse(
					500, sipServerTxn);
				return fail(event);
			}
			
			// create new streams for the answer
			try {
				// From here until the switch-over below, fail() owns these streams and releases
				// them.
				newRtpStreamVector =
					suaContext.sdpHelper.getRtpAvpStreams(fsmContext.answerSd);
			} catch (SdpException e) {
				LogUtility.error(logger, fsmContext.siprecRsSessionId,
					"Cannot create RTP streams", e);
				suaContext.sipHelper.sendResponse(
					500, sipServerTxn);
				return fail(event);
			}
			
			// now open the new streams
			for(RtpAvpStream rtpAvpStream : newRtpStreamVector) {
				
				try {
					// All new streams are opened before any session is moved onto them.
					rtpAvpStream.open();
				} catch (IOException e) {
					LogUtility.error(logger, fsmContext.siprecRsSessionId,
						"Failed to start RTP service on port "+
							rtpAvpStream.getRtpSocketAddress().getPort(), e);
					
					return fail(event);
				}
			}
			
			// now new streams are ready so restart streams of existing sessions
			for(SiprecCommsSession siprecCsReinvite : siprecRsReinvite.csList) {
				
				int idx = fsmContext.siprecRs.csList.indexOf(siprecCsReinvite);
				
				// skip new and ended sessions
				if(idx < 0 || siprecCsReinvite.stopTime!=null) {
					continue;
				}
				
				SiprecCommsSession siprecCs = fsmContext.siprecRs.csList.get(idx);
				if(!restartSiprecCsStreams(siprecCs)) {
					suaContext.sipHelper.sendResponse(500, sipServerTxn);
					return fail(event);
				}
			}
			
			// release old streams
			for(RtpAvpStream rtpAvpStream : fsmContext.rtpAvpStreamVector) {
				// Old streams are closed and their addresses returned only after every running
				// session has been restarted.
				rtpAvpStream.close();
				
				if(logger.isDebugEnabled()) {
					LogUtility.debug(logger, fsmContext.siprecRsSessionId,
						"Releasing RTP port: " + rtpAvpStream.getRtpSocketAddress().getPort());
				}
				
				suaContext.rtpAddressAllocator.releaseRtpSocketAddress(
						rtpAvpStream.getRtpSocketAddress());
			}
			
			// switch to the new streams
			fsmContext.rtpAvpStreamVector.clear();
			// The context keeps the same vector object with replaced contents, and clearing the
			// field keeps fail() from releasing the now-active streams.
			fsmContext.rtpAvpStreamVector.addAll(newRtpStreamVector);
			newRtpStreamVector = null;
			
		} else {
			// keep old streams, just flush them
			for(RtpAvpStream rtpAvpStream : fsmContext.rtpAvpStreamVector) {
				// The answer is unchanged, so the streams keep running and are only flushed.
				rtpAvpStream.flush();
			}
		}
		
		// add new communication sessions as last step, after potential new RTP streams are ready
		if(siprecRsReinvite.version > fsmContext.siprecRs.version) {
			
			// Starting here means startSiprecCs matches labels against the final stream vector and
			// derives stream ids from its indexes.
			for(SiprecCommsSession siprecCsReinvite : siprecRsReinvite.csList) {
				
				int idx = fsmContext.siprecRs.csList.indexOf(siprecCsReinvite);
				
				// start new sessions
				if(idx>=0) {
					continue;
				}
				
				if(startSiprecCs(siprecCsReinvite)==false) {
					suaContext.sipHelper.sendResponse(500, sipServerTxn);
					return fail(event);
				}
			}
		}
		
		// now put the re-invite as the current meta data
		try {
			// The merged RS becomes current only after all sessions are handled, since the version
			// checks above compare against the previous one.
			fsmContext.siprecRs =
				SiprecOrmUtility.flushRecordingSession(siprecRsReinvite);
			
		} catch (SiprecException e) {
			LogUtility.error(logger, fsmContext.siprecRsSessionId,
				"Cannot cleanup SIPrec metadata state", e);
			suaContext.sipHelper.sendResponse(
				500, sipServerTxn);
			
			return fail(event);
		}
		
		// now respond to the given re-INVITE request
		Response sipResponse = suaContext.sipHelper.sendResponse(200,
				sipServerTxn, fsmContext.sipToTag, fsmContext.sipHeaders, fsmContext.answerSd);
		
		// A null response from the helper is treated as a failure.
		if(sipResponse==null) {
			return fail(event);
		}
		
		return pass(event);
	}

	@Override
	public FsmTransition onThrowable(Throwable t, RequestEvent event) {
		// Any uncaught error is logged, answered with 500 on the stored transaction, and sent
		// through the fail() cleanup.
		LogUtility.error(logger, fsmContext.siprecRsSessionId, "Unexpected", t);
		suaContext.sipHelper.sendResponse(500, sipServerTxn);
		return fail(event);
	}

}
