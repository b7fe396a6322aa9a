/*
 * Processes RTSP SET_PARAMETER requests carrying ED-137 call record data once a session is
 * recording, keeping one cached record per connref in the shared FSM context. A first-seen record
 * registers its calling and called addresses in a reference-count map. Later updates are routed by
 * content: end-of-life releases references or closes the session, hold flushes media, and SQU or
 * PTT release references. Whenever a participant joins or leaves, the AVP stream is flushed and
 * queued media IPC messages are routed. The participant's join or leave time is then written into
 * the session metadata, and an UPDATE message with that metadata serialized as XML follows on the
 * session topic. The response is OK on success; a throwable yields 500 and a fail that ends the
 * session.
 */
package com.dorlatro.appliance.rtspms.sm.ed137.part4b.fsm;

import com.dorlatro.appliance.rtspms.sm.RtspRecordingSessionContext;
import com.dorlatro.fsm.FsmPassFailAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.ipc.topic.session.MediaIpcMessage;
import com.dorlatro.ipc.topic.session.SessionIpcMessage;
import com.dorlatro.ipc.topic.session.SessionIpcMessageType;
import com.dorlatro.metadata.Participant;
import com.dorlatro.metadata.SessionEndReason;
import com.dorlatro.metadata.xml.SessionMetaDataXmlUtility;
import com.dorlatro.protocol.ed137.part4b.ED137Part4BCallRecordData;
import com.dorlatro.protocol.ed137.part4c.xml.CallRecordData;
import com.dorlatro.util.LogUtility;

import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.rtsp.RtspResponseStatuses;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class OnRtspSetParameterPostRecordAction extends FsmPassFailAction<FullHttpRequest>
{
    private static Logger logger = LoggerFactory.getLogger(OnRtspSetParameterPostRecordAction.class);
    private RtspED137Part4BRecordingSessionFsmContext fsmContext;
    private RtspED137Part4BRecordingSessionFsmActionUtility fsmActionUtility;
    /**
     * Taken from fsmContext in the constructor; supplies the session topic sender and the
     * per-session sequence number generator.
     */
    private RtspRecordingSessionContext rsContext;

    
    /**
     * Increments the reference count of each address, and only addresses seen for the first time
     * become new Participant entries. Example: calling "A" absent gives count 1 and a new
     * participant; a later record with calling "A" gives count 2 and no new participant.
     */
    private void onNewCrd(ED137Part4BCallRecordData ed137Crd)
    {
        String calling = this.fsmActionUtility.getCallCalling(ed137Crd);
        if (calling != null)
        {
            Integer refCnt = this.fsmContext.participantCache.get(calling);
            if (refCnt == null)
            {
                this.fsmContext.participantCache.put(calling, 1);
                if (logger.isDebugEnabled())
                {
                    LogUtility.debug(logger, 
                                     this.fsmContext.sessionId, 
                                     "Add to cache participant: " + calling + ", cnt=1");
                }                
            }
            else
            {
                refCnt++;
                this.fsmContext.participantCache.put(calling, refCnt);
                if (logger.isDebugEnabled())
                {
                    LogUtility.debug(logger, 
                                     this.fsmContext.sessionId, 
                                     "Update in cache participant: " + calling + ", cnt=" + refCnt);
                }       
                // Nulling marks the address as already present, so no duplicate Participant is
                // added and no update is sent for it below.
                calling = null;
            }
        }
        
        String called = this.fsmActionUtility.getCallCalled(ed137Crd);
        if (called != null)
        {
            Integer refCnt = this.fsmContext.participantCache.get(called);
            if (refCnt == null)
            {
                this.fsmContext.participantCache.put(called, 1);
                if (logger.isDebugEnabled())
                {
                    LogUtility.debug(logger, 
                                     this.fsmContext.sessionId, 
                                     "Add to cache participant: " + called + ", cnt=1");
                }                
            }
            else
            {
                refCnt++;
                this.fsmContext.participantCache.put(called, refCnt);
                if (logger.isDebugEnabled())
                {
                    LogUtility.debug(logger, 
                                     this.fsmContext.sessionId, 
                                     "Update in cache participant: " + called + ", cnt=" + refCnt);
                }       
                called = null;
            }
        }
        
        // An update is published only when at least one address is new to the cache.
        if ((calling != null) || (called != null))
        {
            long joinTimestamp = 0L;

            // The AVP stream is flushed before its last timestamp is read; the IPC stream is only
            // read. With no stream, joinTimestamp stays 0 and the join date is the epoch.
            if (null != this.fsmContext.rtpAvpStream)
            {
                this.fsmContext.rtpAvpStream.flush();
                joinTimestamp = this.fsmContext.rtpAvpStream.getLastTimeStamp();
            }
            else if (null != this.fsmContext.rtpIpcStream)
            {
            	joinTimestamp = this.fsmContext.rtpIpcStream.getLastTimeStamp();
            }
            // Every media message returned by the sequencer is routed before the UPDATE built
            // below, so it precedes that update on the session topic.
            List<MediaIpcMessage> ipcMsgList = this.fsmContext.mediaMessageSequencer.getAll();
            for (MediaIpcMessage ipcMsg : ipcMsgList)
            {
                this.rsContext.sessionTopicSender.route(ipcMsg, this.fsmContext.sessionId);
            } 
            
            if (calling != null)
            {
                Participant p = new Participant();
                p.setJoinDateTime(new Date(joinTimestamp));
                p.setAddress(calling);
                p.setDisplayName(calling);
                // The calling address is recorded as originator and the called address as not,
                // both unasserted, with the address doubling as display name.
                p.setOriginator(Boolean.TRUE);
                p.setAsserted(Boolean.FALSE);                        
                this.fsmContext.sessionMetaData.getParticipants().add(p);
            }
            if (called != null)
            {
                Participant p = new Participant();
                p.setJoinDateTime(new Date(joinTimestamp));
                p.setAddress(called);
                p.setDisplayName(called);
                p.setOriginator(Boolean.FALSE);
                p.setAsserted(Boolean.FALSE);                        
                this.fsmContext.sessionMetaData.getParticipants().add(p);
            }
            
            SessionIpcMessage sessionIpcMsg = new SessionIpcMessage();
            sessionIpcMsg.messageType = SessionIpcMessageType.UPDATE;
            // Sequence numbers come from a generator keyed by session id, so each session's UPDATE
            // messages are numbered separately.
            sessionIpcMsg.sequenceNumber = this.rsContext.sessionTopicSeqNoGenerator.getNextSeqNo(this.fsmContext.sessionId);                        
            sessionIpcMsg.sessionId = this.fsmContext.sessionId;
            sessionIpcMsg.timeStamp = joinTimestamp;
            try
            {
                sessionIpcMsg.messagePayload = SessionMetaDataXmlUtility.toXmlBytes(this.fsmContext.sessionMetaData);                        
            }
            catch (JAXBException e)
            {
                // On a serialization error the message is still routed below, carrying whatever
                // payload SessionMetaDataXmlUtility did not set.
                LogUtility.error(logger, this.fsmContext.sessionId, "Cannot create IPC payload", e);
            }
            this.rsContext.sessionTopicSender.route(sessionIpcMsg, this.fsmContext.sessionId);
        }    
    }

    /**
     * Flushes the AVP stream and routes queued media messages without touching participants or
     * metadata.
     */
    private void onHoldCrd(ED137Part4BCallRecordData ed137Crd)
    {
        if (null != this.fsmContext.rtpAvpStream)
        {
            this.fsmContext.rtpAvpStream.flush();
        }
        else if (null != this.fsmContext.rtpIpcStream)
        {
        }
        
        List<MediaIpcMessage> ipcMsgList = this.fsmContext.mediaMessageSequencer.getAll();
        for (MediaIpcMessage ipcMsg : ipcMsgList)
        {
            this.rsContext.sessionTopicSender.route(ipcMsg, this.fsmContext.sessionId);
        }        
    }
    
    /**
     * Decrements each address's reference count; only when it drops to 0 or below is the entry
     * removed and the matching open participant closed. Example: "A" at count 2 becomes 1 and
     * stays cached; the next SQU makes it 0, removes it and closes "A". An address absent from the
     * cache is only logged.
     */
    private void onSquCrd(ED137Part4BCallRecordData ed137Crd)
    {
        Participant callingParticipant = null;
        String calling = this.fsmActionUtility.getCallCalling(ed137Crd);
        if (calling != null)
        {
            Integer refCnt = this.fsmContext.participantCache.get(calling);
            if (refCnt != null)
            {
                refCnt--;
                if (refCnt <= 0)
                {
                    this.fsmContext.participantCache.remove(calling);
                    if (logger.isDebugEnabled())
                    {
                        LogUtility.debug(logger, 
                                         this.fsmContext.sessionId, 
                                         "Remove from cache participant: " + calling + ", cnt=" + refCnt);
                    }      
                    for (Participant p : this.fsmContext.sessionMetaData.getParticipants())
                    {
                        // Matching only entries without a leave time picks the still-open
                        // participant, skipping earlier closed entries for the same address.
                        if (calling.equals(p.getAddress()) && (p.getLeaveDateTime() == null))
                        {
                            callingParticipant = p;
                            break;
                        }
                    }                    
                }
                else
                {
                    this.fsmContext.participantCache.put(calling, refCnt);
                    if (logger.isDebugEnabled())
                    {
                        LogUtility.debug(logger, 
                                         this.fsmContext.sessionId, 
                                         "Update in cache participant: " + calling + ", cnt=" + refCnt);
                    }                       
                }
            }
            else
            {
                LogUtility.warn(logger, 
                                this.fsmContext.sessionId, 
                                "Participant not in cache: " + calling);
            }
        }    
        
        Participant calledParticipant = null;
        String called = this.fsmActionUtility.getCallCalled(ed137Crd);
        if (called != null)
        {
            Integer refCnt = this.fsmContext.participantCache.get(called);
            if (refCnt != null)
            {
                refCnt--;
                if (refCnt <= 0)
                {
                    this.fsmContext.participantCache.remove(called);
                    if (logger.isDebugEnabled())
                    {
                        LogUtility.debug(logger, 
                                         this.fsmContext.sessionId, 
                                         "Remove from cache participant: " + called + ", cnt=" + refCnt);
                    }      
                    for (Participant p : this.fsmContext.sessionMetaData.getParticipants())
                    {
                        if (called.equals(p.getAddress()) && (p.getLeaveDateTime() == null))
                        {
                            calledParticipant = p;
                            break;
                        }
                    }                    
                }
                else
                {
                    this.fsmContext.participantCache.put(called, refCnt);
                    if (logger.isDebugEnabled())
                    {
                        LogUtility.debug(logger, 
                                         this.fsmContext.sessionId, 
                                         "Update in cache participant: " + called + ", cnt=" + refCnt);
                    }                       
                }
            }
            else
            {
                LogUtility.warn(logger, 
                                this.fsmContext.sessionId, 
                                "Participant not in cache: " + called);
            }
        }
        
        // Nothing is flushed or published unless at least one participant is actually closed.
        if ((callingParticipant != null) || (calledParticipant != null))
        {
            long leaveTimestamp = 0L;

            // Same timestamp rule as onNewCrd: AVP flushed then read, IPC only read, 0 when
            // neither exists.
            if (null != this.fsmContext.rtpAvpStream)
            {
                this.fsmContext.rtpAvpStream.flush();
                leaveTimestamp = this.fsmContext.rtpAvpStream.getLastTimeStamp();
            }
            else if (null != this.fsmContext.rtpIpcStream)
            {
            	leaveTimestamp = this.fsmContext.rtpIpcStream.getLastTimeStamp();
            }

            List<MediaIpcMessage> ipcMsgList = this.fsmContext.mediaMessageSequencer.getAll();
            for (MediaIpcMessage ipcMsg : ipcMsgList)
            {
                this.rsContext.sessionTopicSender.route(ipcMsg, this.fsmContext.sessionId);
            }        

            if (callingParticipant != null)
            {
                callingParticipant.setLeaveDateTime(new Date(leaveTimestamp));
                // Duration is leave minus join in milliseconds, e.g. join 1000 and leave 6500 give
                // 5500.
                callingParticipant.setDuration(callingParticipant.getLeaveDateTime().getTime() - callingParticipant.getJoinDateTime().getTime());
            }
            if (calledParticipant != null)
            {
                calledParticipant.setLeaveDateTime(new Date(leaveTimestamp));
                calledParticipant.setDuration(calledParticipant.getLeaveDateTime().getTime() - calledParticipant.getJoinDateTime().getTime());
            }
            
            SessionIpcMessage sessionIpcMsg = new SessionIpcMessage();
            sessionIpcMsg.messageType = SessionIpcMessageType.UPDATE;
            sessionIpcMsg.sequenceNumber = this.rsContext.sessionTopicSeqNoGenerator.getNextSeqNo(this.fsmContext.sessionId);                        
            sessionIpcMsg.sessionId = this.fsmContext.sessionId;
            sessionIpcMsg.timeStamp = leaveTimestamp;
            try
            {
                sessionIpcMsg.messagePayload = SessionMetaDataXmlUtility.toXmlBytes(this.fsmContext.sessionMetaData);                        
            }
            catch (JAXBException e)
            {
                LogUtility.error(logger, this.fsmContext.sessionId, "Cannot create IPC payload", e);
            }
            this.rsContext.sessionTopicSender.route(sessionIpcMsg, this.fsmContext.sessionId);
        }
    }
    
    /**
     * A PTT update releases participant references exactly like a SQU update.
     */
    private void onPttCrd(ED137Part4BCallRecordData ed137Crd)
    {
    	// PTT is handled the same way as SQU
    	this.onSquCrd(ed137Crd);
    }
    
    /**
     * Runs after execute has already removed this record from crdCache, so the scan only sees
     * other connrefs. If none of them is a radio or telephone call, the session metadata is closed
     * at this record's EOL time. Otherwise this record's calling and called references are
     * released as in onSquCrd.
     */
    private void onEolCrd(ED137Part4BCallRecordData ed137Crd)
    {
    	// check to see if current CallRecordData cache has any call remaining
    	boolean hasCallCrd = false;
    	Collection<ED137Part4BCallRecordData> crdSet = this.fsmContext.crdCache.values();
    	for(ED137Part4BCallRecordData c : crdSet)
    	{
    		if( c.isRadioCall() || c.isTelephoneCall() )
    		{
    			hasCallCrd = true;
    			break;
    		}
    	}
    	// if all call participants have released
    	if(!hasCallCrd)
    	{
    		// close the session
    		this.fsmContext.sessionMetaData.setEndDateTime(ed137Crd.getEolTime());
    		// Example: a session start of 100000 ms and an EOL time of 160000 ms give a duration
    		// of 60000.
    		this.fsmContext.sessionMetaData.setDuration(ed137Crd.getEolTime().getTime() - this.fsmContext.sessionMetaData.getStartDateTime().getTime());
    	}
    	else
    	{
			// find the remaining call participants and release them
			
			// remove originator participant if exist
			Participant callingParticipant = null;
	        // The release steps below mirror onSquCrd: decrement, remove at 0 or less, and close
	        // the first open participant with that address.
	        String calling = this.fsmActionUtility.getCallCalling(ed137Crd);
	        if (calling != null)
	        {
	            Integer refCnt = this.fsmContext.participantCache.get(calling);
	            if (refCnt != null)
	            {
	                refCnt--;
	                if (refCnt <= 0)
	                {
	                    this.fsmContext.participantCache.remove(calling);
	                    if (logger.isDebugEnabled())
	                    {
	                        LogUtility.debug(logger, 
	                                         this.fsmContext.sessionId, 
	                                         "Remove from cache participant: " + calling + ", cnt=" + refCnt);
	                    }      
	                    for (Participant p : this.fsmContext.sessionMetaData.getParticipants())
	                    {
	                        if (calling.equals(p.getAddress()) && (p.getLeaveDateTime() == null))
	                        {
	                            callingParticipant = p;
	                            break;
	                        }
	                    }                    
	                }
	                else
	                {
	                    this.fsmContext.participantCache.put(calling, refCnt);
	                    if (logger.isDebugEnabled())
	                    {
	                        LogUtility.debug(logger, 
	                                         this.fsmContext.sessionId, 
	                                         "Update in cache participant: " + calling + ", cnt=" + refCnt);
	                    }                       
	                }
	            }
	            else
	            {
	                LogUtility.warn(logger, 
	                                this.fsmContext.sessionId, 
	                                "Participant not in cache: " + calling);
	            }
	        }    
	        
	        // remove destination participant if exist
	        Participant calledParticipant = null;
	        String called = this.fsmActionUtility.getCallCalled(ed137Crd);
	        if (called != null)
	        {
	            Integer refCnt = this.fsmContext.participantCache.get(called);
	            if (refCnt != null)
	            {
	                refCnt--;
	                if (refCnt <= 0)
	                {
	                    this.fsmContext.participantCache.remove(called);
	                    if (logger.isDebugEnabled())
	                    {
	                        LogUtility.debug(logger, 
	                                         this.fsmContext.sessionId, 
	                                         "Remove from cache participant: " + called + ", cnt=" + refCnt);
	                    }      
	                    for (Participant p : this.fsmContext.sessionMetaData.getParticipants())
	                    {
	                        if (called.equals(p.getAddress()) && (p.getLeaveDateTime() == null))
	                        {
	                            calledParticipant = p;
	                            break;
	                        }
	                    }                    
	                }
	                else
	                {
	                    this.fsmContext.participantCache.put(called, refCnt);
	                    if (logger.isDebugEnabled())
	                    {
	                        LogUtility.debug(logger, 
	                                         this.fsmContext.sessionId, 
	                                         "Update in cache participant: " + called + ", cnt=" + refCnt);
	                    }                       
	                }
	            }
	            else
	            {
	                LogUtility.warn(logger, 
	                                this.fsmContext.sessionId, 
	                                "Participant not in cache: " + called);
	            }
	        }
	        
	        // Publishes only when a participant was closed, with the same flush, media routing and
	        // UPDATE sequence as onSquCrd.
	        if ((callingParticipant != null) || (calledParticipant != null))
	        {
	            long leaveTimestamp = 0L;

	            if (null != this.fsmContext.rtpAvpStream)
	            {
	                this.fsmContext.rtpAvpStream.flush();
	                leaveTimestamp = this.fsmContext.rtpAvpStream.getLastTimeStamp();
	            }
	            else if (null != this.fsmContext.rtpIpcStream)
	            {
	            	leaveTimestamp = this.fsmContext.rtpIpcStream.getLastTimeStamp();
	            }
	                    
	            List<MediaIpcMessage> ipcMsgList = this.fsmContext.mediaMessageSequencer.getAll();
	            for (MediaIpcMessage ipcMsg : ipcMsgList)
	            {
	                this.rsContext.sessionTopicSender.route(ipcMsg, this.fsmContext.sessionId);
	            }        

	            if (callingParticipant != null)
	            {
	                callingParticipant.setLeaveDateTime(new Date(leaveTimestamp));
	                // Duration is computed from the participant's own join time, which is 0 when
	                // no stream existed at join.
	                callingParticipant.setDuration(callingParticipant.getLeaveDateTime().getTime() - callingParticipant.getJoinDateTime().getTime());
	            }
	            if (calledParticipant != null)
	            {
	                calledParticipant.setLeaveDateTime(new Date(leaveTimestamp));
	                calledParticipant.setDuration(calledParticipant.getLeaveDateTime().getTime() - calledParticipant.getJoinDateTime().getTime());
	            }
	            
	            SessionIpcMessage sessionIpcMsg = new SessionIpcMessage();
	            sessionIpcMsg.messageType = SessionIpcMessageType.UPDATE;
	            sessionIpcMsg.sequenceNumber = this.rsContext.sessionTopicSeqNoGenerator.getNextSeqNo(this.fsmContext.sessionId);                        
	            sessionIpcMsg.sessionId = this.fsmContext.sessionId;
	            sessionIpcMsg.timeStamp = leaveTimestamp;
	            try
	            {
	                sessionIpcMsg.messagePayload = SessionMetaDataXmlUtility.toXmlBytes(this.fsmContext.sessionMetaData);                        
	            }
	            catch (JAXBException e)
	            {
	                LogUtility.error(logger, this.fsmContext.sessionId, "Cannot create IPC payload", e);
	            }
	            // The UPDATE goes out after the media messages routed above, carrying the metadata
	            // with the new leave times.
	            this.rsContext.sessionTopicSender.route(sessionIpcMsg, this.fsmContext.sessionId);
	        }
    	}
    }
    
    /**
     * Requires fsmContext to already hold its recording session context, since rsContext is read
     * from it here.
     */
    public OnRtspSetParameterPostRecordAction(RtspED137Part4BRecordingSessionFsmContext fsmContext,
                                              RtspED137Part4BRecordingSessionFsmActionUtility fsmActionUtility,
                                              FsmTransition passTransition,
                                              FsmTransition failTransition) 
    {
        super(passTransition, failTransition);
        this.fsmContext = fsmContext;
        this.fsmActionUtility = fsmActionUtility;
        this.rsContext = this.fsmContext.rsContext;
    }

    @Override
    protected FsmTransition fail(FullHttpRequest httpRequest)
    {
        // Ends the recording session with INTERNAL_ERROR before the failure transition is
        // returned.
        EndProcessingAction endAction = new EndProcessingAction(this.fsmContext, 
                                                                null, 
                                                                SessionEndReason.INTERNAL_ERROR);
        endAction.execute(true);
        return super.fail(httpRequest);
    }
    
    /**
     * Only requests whose body yields call record data change state; any request, including one
     * without such data, gets an OK response.
     */
    @Override
    public FsmTransition execute(FullHttpRequest httpRequest) 
    {
    	// get the CallRecordData
    	CallRecordData crd = this.fsmActionUtility.getCallRecordData(httpRequest);
    	// if there is CRD data
    	if (crd != null)
    	{
    		// check to see if it already exist in the cache
            ED137Part4BCallRecordData ed137Crd = this.fsmContext.crdCache.get(crd.getConnref());
            // if CRD does not exist
            if (ed137Crd == null)
            {
            	// create CRD
                ed137Crd = new ED137Part4BCallRecordData(crd);
                // put into cache
                this.fsmContext.crdCache.put(crd.getConnref(), ed137Crd);
                if (logger.isDebugEnabled())
                {
                    LogUtility.debug(logger, 
                                     this.fsmContext.sessionId, 
                                     "Add to cache CRD: " + crd.getConnref());
                    LogUtility.debug(logger, 
                            this.fsmContext.sessionId,
                            "CRD cache size: " + this.fsmContext.crdCache.size());
                }                
                // register the participants of the new CRD
                this.onNewCrd(ed137Crd);
                // remove the newly created CRD from cache if it has already ended
                if (ed137Crd.isEol())
                {
                    // Removed before onEolCrd so that the call scan there does not count this
                    // record itself.
                    this.fsmContext.crdCache.remove(crd.getConnref());
                    if (logger.isDebugEnabled())
                    {
                        LogUtility.debug(logger, 
                        				 this.fsmContext.sessionId, 
                                         "Remove from cache CRD: " + crd.getConnref());
                        LogUtility.debug(logger, 
                                this.fsmContext.sessionId,
                                "CRD cache size: " + this.fsmContext.crdCache.size());
                    }
                    // load the Eol CRD
                    this.onEolCrd(ed137Crd);
                }
            }
            // CRD has already been put into cache, process update data
            else
            {
            	// Merges the new data into the cached record; the EOL, hold, SQU and PTT checks
            	// below test the merged record.
            	ed137Crd.update(crd);
                if (logger.isDebugEnabled())
                {
                    LogUtility.debug(logger, 
                    		 		 this.fsmContext.sessionId, 
                                     "Update in cache CRD: " + crd.getConnref());
                }
                // if there is EOL data (release, failure etc)
                if (ed137Crd.isEol())
                {
                	// if there is no voting data to be processed
                    if (!ed137Crd.isVotingSet())
                    {
                    	// release this call participant, remove from cache
                        this.fsmContext.crdCache.remove(crd.getConnref());
                        if (logger.isDebugEnabled())
                        {
                            LogUtility.debug(logger, 
                            				 this.fsmContext.sessionId, 
                                             "Remove from cache CRD: " + crd.getConnref());
                            LogUtility.debug(logger, 
                                            this.fsmContext.sessionId,
                                            "CRD cache size: " + this.fsmContext.crdCache.size());
                        }
                        // Reached only when EOL arrives with no voting data; with voting set the
                        // record stays cached and nothing more happens for this request.
                        this.onEolCrd(ed137Crd);
                    }
                }
                // if there is HOLD data
                else if (ed137Crd.isHoldSet())
                {
                	// The branches are exclusive and tested in the order EOL, hold, SQU, PTT, so
                	// an update carrying both hold and SQU only flushes media.
                	this.onHoldCrd(ed137Crd);
                }
                // if there is SQU data
                else if (ed137Crd.isSquSet())
                {
                	this.onSquCrd(ed137Crd);
                }
                // if there is PTT data
                else if (ed137Crd.isPttSet())
                {
                	this.onPttCrd(ed137Crd);
                }
            }
        }
        
        // Set after every handler returns normally; a throwable from a handler skips this and
        // lands in onThrowable.
        this.fsmContext.rtspResponse = this.fsmActionUtility.getResponse(httpRequest, RtspResponseStatuses.OK);
        return this.pass(httpRequest);
    }
    
    @Override
    public FsmTransition onThrowable(Throwable t, FullHttpRequest httpRequest) 
    {
        LogUtility.error(logger, 
                          this.fsmContext.sessionId, 
                          "Unexpected", 
                          t);

        // The 500 response is stored before fail runs the session teardown and returns the failure
        // transition.
        this.fsmContext.rtspResponse = this.fsmActionUtility.getResponse(httpRequest, RtspResponseStatuses.INTERNAL_SERVER_ERROR);
        return this.fail(httpRequest);
    }
}
