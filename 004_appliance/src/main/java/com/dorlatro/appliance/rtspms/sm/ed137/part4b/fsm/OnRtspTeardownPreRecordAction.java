package com.dorlatro.appliance.rtspms.sm.ed137.part4b.fsm;

import com.dorlatro.fsm.FsmPassFailAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.protocol.ed137.part4b.ED137Part4BCallRecordData;
import com.dorlatro.protocol.ed137.part4c.xml.CallRecordData;
import com.dorlatro.util.LogUtility;

import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.rtsp.RtspResponseStatuses;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process RTSP TEARDOWN in a pre-record request.
 *
 *
 */
class OnRtspTeardownPreRecordAction extends FsmPassFailAction<FullHttpRequest> {

    private static Logger logger = LoggerFactory.getLogger(OnRtspTeardownPreRecordAction.class);

    private RtspED137Part4BRecordingSessionFsmContext fsmContext;
    private RtspED137Part4BRecordingSessionFsmActionUtility fsmActionUtility;

    /**
     * Initialize internal state.
     *
     * @param aContext
     * @param passTransition
     * @param failTransition
     */
    public OnRtspTeardownPreRecordAction(
        RtspED137Part4BRecordingSessionFsmContext aContext,
        RtspED137Part4BRecordingSessionFsmActionUtility aFsmActionUtility,
        FsmTransition passTransition,
        FsmTransition failTransition) {
        super(passTransition, failTransition);
        fsmContext = aContext;
        fsmActionUtility = aFsmActionUtility;
    }

    /**
     * Use the default failure handling.
     *
     * {@inheritDoc}
     */
    @Override
    protected FsmTransition fail(FullHttpRequest httpRequest) {
        // Unlike the recording-session teardown, no end processing runs on failure here.
        return super.fail(httpRequest);
    }

    /**
     * Processing RTSP TEARDOWN in a pre-record request.
     *
     * {@inheritDoc}
     */
    @Override
    public FsmTransition execute(FullHttpRequest httpRequest) {

        // Update call record data in the cache
        CallRecordData crd = fsmActionUtility.getCallRecordData(httpRequest);
        if (crd != null) {
            // Get, not remove: the entry stays cached until the terminated notification below has
            // run.
            ED137Part4BCallRecordData ed137Crd = fsmContext.crdCache.get(crd.getConnref());
            if (ed137Crd != null) {
                ed137Crd.update(crd);
                if (logger.isDebugEnabled()) {
                    LogUtility.debug(logger, fsmContext.sessionId, "Update in cache CRD: " + crd.getConnref());
                }

                // Formulate session ID by appending the session instance number to the group ID.
                fsmContext.sessionInstance++;
                // For example, group ID "G" with sessionInstance raised from 2 to 3 gives "G-3",
                // so each cached pre-record teardown gets its own ID.
                StringBuffer sb = new StringBuffer();
                sb.append(fsmContext.groupId);
                sb.append("-");
                sb.append(fsmContext.sessionInstance);
                if (logger.isDebugEnabled()) {
                    // Logged under the old ID, since the switch happens just below.
                    LogUtility.debug(logger, fsmContext.sessionId, "Switching to session ID: " + sb.toString());
                }
                fsmContext.sessionId = sb.toString();
                // Runs after the ID switch and before the end time and duration are written below.
                fsmActionUtility.createSessionMetaData();

                // Update meta data with the contents of the call record data
                if (ed137Crd.getEolTime() != null) {
                    // Terminate metadata of recording session.
                    fsmContext.sessionMetaData.setEndDateTime(ed137Crd.getEolTime());
                    // Set only when the CRD has an EOL time; duration is in milliseconds, e.g.
                    // 5250 for 5.25 seconds.
                    fsmContext.sessionMetaData.setDuration(ed137Crd.getEolTime().getTime() - fsmContext.sessionMetaData.getStartDateTime().getTime());
                }

                // Notify IPC connection terminated.
                NotifyTerminatedAction terminateAction = new NotifyTerminatedAction(fsmContext);
                // Runs while the per-instance session ID is still current and before the CRD
                // leaves the cache.
                terminateAction.execute();

                // ***************************************
                // Exit and enter a recording session.
                // ***************************************

                // Remove a call record data from the cache after exiting a recording session.
                fsmContext.crdCache.remove(crd.getConnref());
                if (logger.isDebugEnabled()) {
                    LogUtility.debug(logger, fsmContext.sessionId, "Remove from cache CRD: " + crd.getConnref());
                    LogUtility.debug(logger, fsmContext.sessionId, "CRD cache size: " + fsmContext.crdCache.size());
                }

                // Switch session ID back to group ID.
                if (logger.isDebugEnabled()) {
                    LogUtility.debug(logger, fsmContext.sessionId, "Switching to session ID: " + fsmContext.groupId);
                }
                // Each later pre-record teardown raises sessionInstance again, so per-instance IDs
                // under one group do not repeat.
                fsmContext.sessionId = fsmContext.groupId;
                // Metadata is rebuilt for the group ID, this time from the request.
                fsmActionUtility.createSessionMetaData(httpRequest);

                // Clear participant cache upon teardown.
                fsmContext.participantCache.clear();
                if (logger.isDebugEnabled()) {
                    LogUtility.debug(logger, fsmContext.sessionId, "Participant cache cleared");
                }
            }
        }
        // OK is sent even when there is no CRD or it is not cached; nothing else changes then.
        fsmContext.rtspResponse = fsmActionUtility.getResponse(httpRequest, RtspResponseStatuses.OK);
        return pass(httpRequest);
    }

    /**
     * Intercept unexpected exceptions.
     *
     * {@inheritDoc}
     */
    @Override
    public FsmTransition onThrowable(Throwable t, FullHttpRequest httpRequest) {
        LogUtility.error(logger, fsmContext.sessionId, "Unexpected", t);
        fsmContext.rtspResponse = fsmActionUtility.getResponse(httpRequest, RtspResponseStatuses.INTERNAL_SERVER_ERROR);
        return fail(httpRequest);
    }
}
