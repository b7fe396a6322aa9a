/*
 * Handles an RTSP RECORD request for an ED-137 Part 4C recording session by turning it into a
 * started recording. It adds or updates the request's call record data (CRD) in the shared
 * context's cache, keyed by connref. If the cache then holds any CRD, it gives the session a new
 * per-instance id and rebuilds the metadata. If the cache is empty, it switches to the no-CRD pass
 * transition. It then routes an ANNOUNCEMENT and a START message on the session topic, starts
 * whichever RTP stream the context holds, builds the media sequencer and answers OK. Any failure
 * sends a 500 and ends the session through fail.
 */
package com.dorlatro.appliance.rtspms.sm.ed137.part4c.fsm;

import com.dorlatro.appliance.rtspms.sm.RtspRecordingSessionContext;
import com.dorlatro.fsm.FsmPassFailAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.ipc.topic.session.MediaIpcMessageSequencer;
import com.dorlatro.ipc.topic.session.SessionIpcMessage;
import com.dorlatro.ipc.topic.session.SessionIpcMessageType;
import com.dorlatro.metadata.SessionEndReason;
import com.dorlatro.metadata.xml.SessionMetaDataXmlUtility;
import com.dorlatro.protocol.ed137.part4c.ED137Part4CCallRecordData;
import com.dorlatro.protocol.ed137.part4c.xml.CallRecordData;
import com.dorlatro.util.LogUtility;

import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.rtsp.RtspResponseStatuses;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class OnRtspRecordAction extends FsmPassFailAction<FullHttpRequest>
{
    private static Logger                                   logger                        = LoggerFactory.getLogger(OnRtspRecordAction.class);

    private RtspED137Part4CRecordingSessionFsmContext       fsmContext;
    
    private RtspED137Part4CRecordingSessionFsmActionUtility fsmActionUtility;

    /**
     * Taken from fsmContext once at construction, so this action keeps the recording-session
     * context it was built with.
     */
    private RtspRecordingSessionContext                     rsContext;

    /**
     * Pass transition used instead of the normal one when the CRD cache is still empty after the
     * request's CRD has been processed.
     */
    private FsmTransition                                   passNoCrdTransition;

    /**
     * Set to true only after execute has routed the ANNOUNCEMENT; fail reads it to decide whether
     * it must announce the session itself first.
     */
    private boolean                                         sessionAnnounced;

    public OnRtspRecordAction(RtspED137Part4CRecordingSessionFsmContext fsmContext,
                              RtspED137Part4CRecordingSessionFsmActionUtility fsmActionUtility,
                              FsmTransition passTransition, 
                              FsmTransition failTransition, 
                              FsmTransition passNoCrdTransition)
    {
        super(passTransition, failTransition);
        
        this.fsmContext = fsmContext;
        this.fsmActionUtility = fsmActionUtility;
        
        this.rsContext = this.fsmContext.rsContext;
        
        this.passNoCrdTransition = passNoCrdTransition;
        
        sessionAnnounced = false;
    }

    @Override
    protected FsmTransition fail(FullHttpRequest httpRequest)
    {
        // When execute failed before its announcement went out, this block routes an ANNOUNCEMENT
        // for the current session id with a fresh sequence, so an announcement precedes the end
        // processing below.
        if (!sessionAnnounced) {
            this.rsContext.sessionTopicSeqNoGenerator.startSequence(this.fsmContext.sessionId);
            SessionIpcMessage ipcMsg = new SessionIpcMessage();
            ipcMsg.messageType = SessionIpcMessageType.ANNOUNCEMENT;
            ipcMsg.sequenceNumber = this.rsContext.sessionTopicSeqNoGenerator.getNextSeqNo(this.fsmContext.sessionId);
            ipcMsg.sessionId = this.fsmContext.sessionId;
            ipcMsg.timeStamp = fsmContext.sessionMetaData.getStartDateTime().getTime();
            try {
                ipcMsg.messagePayload = SessionMetaDataXmlUtility.toXmlBytes(this.fsmContext.sessionMetaData);
            }
            catch (JAXBException e) {
                LogUtility.error(logger, this.fsmContext.sessionId, "Cannot create IPC payload", e);
                // The sequence started above is closed before bailing out; in that case the end
                // processing below is skipped.
                this.rsContext.sessionTopicSeqNoGenerator.endSequence(this.fsmContext.sessionId);
                return super.fail(httpRequest);
            }
            
            rsContext.sessionTopicSender.openRoute(this.fsmContext.sessionId);
            this.rsContext.sessionTopicSender.route(ipcMsg, this.fsmContext.sessionId);
        }

        // Runs the end processing for the current session with reason INTERNAL_ERROR before
        // handing back the base fail transition.
        EndProcessingAction endAction = new EndProcessingAction(this.fsmContext, null, SessionEndReason.INTERNAL_ERROR);
        endAction.execute(true);
        return super.fail(httpRequest);
    }

    @Override
    public FsmTransition execute(FullHttpRequest httpRequest)
    {
        ED137Part4CCallRecordData ed137Crd = null;
        
        //Process CRD
        CallRecordData crd = fsmActionUtility.getCallRecordData(httpRequest);
        // A CRD whose connref is not yet cached becomes a new cache entry; one already cached is
        // updated in place. Either way ed137Crd holds the entry for the start-time check further
        // down.
        if (crd != null) {
            ed137Crd = this.fsmContext.crdCache.get(crd.getConnref());
            if (ed137Crd == null) {
                ed137Crd = new ED137Part4CCallRecordData(crd);
                this.fsmContext.crdCache.put(crd.getConnref(), ed137Crd);
                if (logger.isDebugEnabled()) {
                    LogUtility.debug(logger, this.fsmContext.sessionId, "Add to cache CRD: " + crd.getConnref());
                    LogUtility.debug(logger, this.fsmContext.sessionId, "CRD cache size: " + this.fsmContext.crdCache.size());
                }
            }
            else {
                ed137Crd.update(crd);
                if (logger.isDebugEnabled()) {
                    LogUtility.debug(logger, this.fsmContext.sessionId, "Update in cache CRD: " + crd.getConnref());
                }
            }
        }

        //Not an error but transitions to record w/o CRD
        if (this.fsmContext.crdCache.isEmpty()) {
            // In no-CRD mode the session id and metadata are left as they are, and the final pass
            // leads to passNoCrdTransition.
            setPassTransition(passNoCrdTransition);
            if (logger.isDebugEnabled()) {
                LogUtility.debug(logger, this.fsmContext.sessionId, "Recording in no-CRD mode");
            }
        }
        else {
            //Pick the first telephone or radio call CRD from the cache
            if (ed137Crd == null) {
                // Reached when the request carried no CRD. The first cached entry in the cache's
                // iteration order that is a telephone or radio call is taken. If there is none,
                // ed137Crd stays null and the start time falls back to the metadata start.
                Collection<ED137Part4CCallRecordData> ed137CrdList = this.fsmContext.crdCache.values();
                ED137Part4CCallRecordData tmpEd137Crd;
                for (Iterator<ED137Part4CCallRecordData> iterator = ed137CrdList.iterator(); iterator.hasNext(); ) {
                    tmpEd137Crd = iterator.next();
                    if (tmpEd137Crd.isTelephoneCall()) {
                        ed137Crd = tmpEd137Crd;
                        break;
                    }
                    else if (tmpEd137Crd.isRadioCall()) {
                        ed137Crd = tmpEd137Crd;
                        break;
                    }
                }
            }
 
            //Append sequence number to session id
            //generated session id will have the group id at this point
            ++this.fsmContext.sessionInstance;
            // Builds "<groupId>-<sessionInstance>" after the instance counter is incremented; for
            // example, groupId 42 with a previous instance of 0 gives "42-1", and the next RECORD
            // on the same context gives "42-2".
            StringBuffer sb = new StringBuffer();
            sb.append(this.fsmContext.groupId);
            sb.append("-");
            sb.append(this.fsmContext.sessionInstance);
            if (logger.isDebugEnabled()) {
                LogUtility.debug(logger, this.fsmContext.sessionId, "Switching to session ID: " + sb.toString());
            }
            // The debug line above still logs under the old id; from here on every message, route
            // and stream uses the new one.
            this.fsmContext.sessionId = sb.toString();

            //Re-initialize meta data with the new session id
            fsmActionUtility.createSessionMetaData();
        }

        //Send IPC announcement message
        rsContext.sessionTopicSeqNoGenerator.startSequence(this.fsmContext.sessionId);
        SessionIpcMessage ipcMsg = new SessionIpcMessage();
        ipcMsg.messageType = SessionIpcMessageType.ANNOUNCEMENT;
        // Every message of a session takes its number from the same generator after startSequence,
        // so the ANNOUNCEMENT gets the first number and the START the next one.
        ipcMsg.sequenceNumber = this.rsContext.sessionTopicSeqNoGenerator.getNextSeqNo(this.fsmContext.sessionId);
        ipcMsg.sessionId = this.fsmContext.sessionId;
        ipcMsg.timeStamp = fsmContext.sessionMetaData.getStartDateTime().getTime();
        
        try {
            ipcMsg.messagePayload = SessionMetaDataXmlUtility.toXmlBytes(this.fsmContext.sessionMetaData);
        }
        catch (JAXBException e) {
            LogUtility.error(logger, this.fsmContext.sessionId, "Cannot create IPC payload", e);
            // The sequence is ended and a 500 response is set before fail runs. Because
            // sessionAnnounced is still false, fail attempts the announcement again.
            this.rsContext.sessionTopicSeqNoGenerator.endSequence(this.fsmContext.sessionId);
            this.fsmContext.rtspResponse = fsmActionUtility.getResponse(httpRequest, RtspResponseStatuses.INTERNAL_SERVER_ERROR);
            return fail(httpRequest);
        }

        // The route for this session id must be opened before anything is routed on it; the START
        // below reuses the same route.
        rsContext.sessionTopicSender.openRoute(this.fsmContext.sessionId);
        this.rsContext.sessionTopicSender.route(ipcMsg, this.fsmContext.sessionId);
        sessionAnnounced = true;

        //Send IPC start message
        long sessionStartTime = this.fsmContext.sessionMetaData.getStartDateTime().getTime();
        // The START time is the later of the metadata start and the CRD connect time. For example,
        // a start of 1000 ms and a connect time of 1500 ms give 1500. With no CRD or no connect
        // time, the metadata start is used.
        if (ed137Crd != null && ed137Crd.isConnectTimeSet()) {
            if (sessionStartTime < ed137Crd.getConnectTime().getTime())
                sessionStartTime = ed137Crd.getConnectTime().getTime();
        }
        ipcMsg = new SessionIpcMessage();
        ipcMsg.messageType = SessionIpcMessageType.START;
        // A new message object is created, so the ANNOUNCEMENT already routed is not changed.
        ipcMsg.sequenceNumber = this.rsContext.sessionTopicSeqNoGenerator.getNextSeqNo(this.fsmContext.sessionId);
        ipcMsg.sessionId = this.fsmContext.sessionId;
        ipcMsg.timeStamp = sessionStartTime;
        this.rsContext.sessionTopicSender.route(ipcMsg, this.fsmContext.sessionId);
        
        //Start RTP processing
        if (this.fsmContext.rtpAvpStream != null) {
            try {
                // The AVP stream is opened and then started with instance 1 and the same start
                // time as the START message, which keeps the media and session timelines aligned.
                this.fsmContext.rtpAvpStream.open();
                this.fsmContext.rtpAvpStream.start(this.fsmContext.sessionId, 1, sessionStartTime);
            }
            catch (IOException e) {
                LogUtility.error(logger, this.fsmContext.sessionId, "Cannot start RTP processing", e);
                this.fsmContext.rtspResponse = fsmActionUtility.getResponse(
                    httpRequest, RtspResponseStatuses.INTERNAL_SERVER_ERROR);
                return fail(httpRequest);
            }
            // A stream is added to the provider list only after it has started; a failed start
            // leaves the list unchanged.
            this.fsmContext.mediaMessageProviderList.add(this.fsmContext.rtpAvpStream);
        }
        else if (this.fsmContext.rtpIpcStream != null) {
            try {
                // The IPC stream is used only when no AVP stream is present, and it is started
                // without an open call.
                this.fsmContext.rtpIpcStream.start(this.fsmContext.sessionId, 1, sessionStartTime);
            }
            catch (IOException e) {
                LogUtility.error(logger, this.fsmContext.sessionId, "Cannot start RTP processing", e);
                this.fsmContext.rtspResponse = fsmActionUtility.getResponse(
                    httpRequest, RtspResponseStatuses.INTERNAL_SERVER_ERROR);
                return fail(httpRequest);
            }
            this.fsmContext.mediaMessageProviderList.add(this.fsmContext.rtpIpcStream);
        }
        else {
            // With neither stream present, nothing can be recorded, so the request fails with a
            // 500 after the announcement and START have already been routed.
            LogUtility.error(logger, this.fsmContext.sessionId, "RTP transport not available!?");
            this.fsmContext.rtspResponse = fsmActionUtility.getResponse(
                httpRequest, RtspResponseStatuses.INTERNAL_SERVER_ERROR);
            return fail(httpRequest);
        }
        // The sequencer is built over the provider list after the started stream has been added,
        // so it includes that stream.
        this.fsmContext.mediaMessageSequencer = new MediaIpcMessageSequencer(this.fsmContext.mediaMessageProviderList);
        
        this.fsmContext.rtspResponse = fsmActionUtility.getResponse(httpRequest, RtspResponseStatuses.OK);
        return pass(httpRequest);
    }

    @Override
    public FsmTransition onThrowable(Throwable t, FullHttpRequest httpRequest)
    {
        // Catches anything the action throws, answers with 500 and takes the same cleanup path as
        // the explicit failures.
        LogUtility.error(logger, this.fsmContext.sessionId, "Unexpected", t);
        this.fsmContext.rtspResponse = fsmActionUtility.getResponse(httpRequest,
            RtspResponseStatuses.INTERNAL_SERVER_ERROR);
        return fail(httpRequest);
    }
}
