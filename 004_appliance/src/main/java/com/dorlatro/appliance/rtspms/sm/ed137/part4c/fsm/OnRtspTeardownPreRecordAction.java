package com.dorlatro.appliance.rtspms.sm.ed137.part4c.fsm;

import com.dorlatro.fsm.FsmPassFailAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.protocol.ed137.part4c.ED137Part4CCallRecordData;
import com.dorlatro.protocol.ed137.part4c.xml.CallRecordData;
import com.dorlatro.util.LogUtility;

import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.rtsp.RtspResponseStatuses;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// 1) find and update the cached call data record that matches the connection reference
// 2) generate new session id
// 3) create session meta data
// 4) if call data record has an end-of-life time then add it as end time to session meta data
// 5) send terminated notification
// 6) remove call data record from cache
// 7) switch session ID to group ID
// 8) create session meta data
// 9) clear participant cache of entries thus forcing a new scan
class OnRtspTeardownPreRecordAction extends FsmPassFailAction<FullHttpRequest> {
  
  private static Logger logger = LoggerFactory.getLogger(OnRtspTeardownPreRecordAction.class);
  
  private RtspED137Part4CRecordingSessionFsmContext fsmContext;

  private RtspED137Part4CRecordingSessionFsmActionUtility fsmActionUtility;
  
  public OnRtspTeardownPreRecordAction(
      RtspED137Part4CRecordingSessionFsmContext fsmContext,
      RtspED137Part4CRecordingSessionFsmActionUtility fsmActionUtility, 
      FsmTransition passTransition, FsmTransition failTransition) {
    super(passTransition, failTransition);
    this.fsmContext = fsmContext;
    this.fsmActionUtility = fsmActionUtility;
  }

  @Override
  protected FsmTransition fail(FullHttpRequest httpRequest) {
    return super.fail(httpRequest);
  }

  /**
   * Always answers OK and takes the pass transition. When the request carries no call record data,
   * or no cached record matches its connection reference, nothing else in the context changes.
   */
  @Override
  public FsmTransition execute(FullHttpRequest httpRequest) {
    // STEP 1 - Update in Cache Call Record Data for Teardown: 
    CallRecordData crd = fsmActionUtility.getCallRecordData(httpRequest);
    if (crd != null) {
      ED137Part4CCallRecordData ed137Crd = fsmContext.crdCache.get(crd.getConnref());
      if (ed137Crd != null) {
        ed137Crd.update(crd);

        if (logger.isDebugEnabled()) {
          LogUtility.debug(logger, fsmContext.sessionId, "Update in cache CRD: " + crd.getConnref());
        }
     
        // STEP 2 - Generate New Session ID:
        fsmContext.sessionInstance++;
        // The new session ID is the group ID, a dash, and the incremented instance: group "abc"
        // with instance going from 1 to 2 gives "abc-2".
        StringBuffer sb = new StringBuffer();
        sb.append(fsmContext.groupId);
        sb.append("-");
        sb.append(fsmContext.sessionInstance);
       
        // Logged before the assignment, so this entry still carries the old session ID.
        if (logger.isDebugEnabled()) {
          LogUtility.debug(logger, fsmContext.sessionId, 
              "Switching to session ID: " + sb.toString());
        }
       
        // The ID must be switched before the metadata is created and the terminated notification
        // is sent, so both run under the per-instance ID.
        fsmContext.sessionId = sb.toString();
      
       // STEP 3 - Create Session Meta Data:
       fsmActionUtility.createSessionMetaData();
      
       // STEP 4 - if call data record has an end-of-life time then add it as end time to session meta data
       if (ed137Crd.getEolTime() != null) {
         fsmContext.sessionMetaData.setEndDateTime(ed137Crd.getEolTime());
         // Duration is the end-of-life time minus the metadata start time, using the getTime()
         // values: 4500 minus 1000 gives 3500. A missing start time throws here, which leads to
         // onThrowable.
         fsmContext.sessionMetaData.setDuration(
             ed137Crd.getEolTime().getTime() - 
             fsmContext.sessionMetaData.getStartDateTime().getTime());
       }
       
       // STEP 5 - Notifying On Session Termination: 
       NotifyTerminatedAction terminateAction = new NotifyTerminatedAction(fsmContext);
       // Runs while the record is still cached and before the ID falls back to the group ID.
       terminateAction.execute();
       
       // STEP 6 - remove call data record from cache
       fsmContext.crdCache.remove(crd.getConnref());

       if (logger.isDebugEnabled()) {
         LogUtility.debug(logger, fsmContext.sessionId, "Remove from cache CRD: " + crd.getConnref());
         LogUtility.debug(logger, fsmContext.sessionId, "CRD cache size: " + 
             fsmContext.crdCache.size());
       }
       
       // STEP 7 - switch session ID to group ID
       if (logger.isDebugEnabled()) {
         LogUtility.debug(logger, fsmContext.sessionId, 
          "Switching to session ID: " + fsmContext.groupId);
       }
       
       // From here on, the second metadata creation and the remaining log lines use the group ID.
       fsmContext.sessionId = fsmContext.groupId;
       
       // STEP 8 - create session meta data
       fsmActionUtility.createSessionMetaData(httpRequest);
       
       // STEP 9 - clear participant cache of entries thus forcing a new scan
       fsmContext.participantCache.clear();
       
       if (logger.isDebugEnabled()) {
         LogUtility.debug(logger, fsmContext.sessionId,
             "Participant cache cleared");
       }     
      }
    }
    
    fsmContext.rtspResponse = fsmActionUtility.getResponse(httpRequest, RtspResponseStatuses.OK);

    return pass(httpRequest);
  }

  @Override
  public FsmTransition onThrowable(Throwable t, FullHttpRequest httpRequest) {
    // Any throwable from execute ends in a 500 response and the fail transition.
    LogUtility.error(logger, fsmContext.sessionId, "Unexpected", t);
    
    fsmContext.rtspResponse = fsmActionUtility.getResponse(httpRequest, 
        RtspResponseStatuses.INTERNAL_SERVER_ERROR);
    
    return fail(httpRequest);
  }

}
