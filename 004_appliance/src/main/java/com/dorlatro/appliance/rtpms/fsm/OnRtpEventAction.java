package com.dorlatro.appliance.rtpms.fsm;

import com.dorlatro.appliance.rtpms.sm.RtpSapReader;
import com.dorlatro.appliance.rtpms.sm.RtpSessionManager;
import com.dorlatro.fsm.FsmGenericAction;
import com.dorlatro.fsm.FsmTransition;

/**
 * Handles readable RTP traffic across all SAP readers.
 */
class OnRtpEventAction
extends FsmGenericAction<Object>
{
   private RtpMediaServerFsmContext fsmContext;
   private FsmTransition idleTransition;
   
   public OnRtpEventAction(RtpMediaServerFsmContext fsmContext) {
      this(fsmContext, null);
   }
   
   public OnRtpEventAction(RtpMediaServerFsmContext fsmContext, FsmTransition idleTransition) {
      this.fsmContext = fsmContext;
      this.idleTransition = idleTransition;
   }

   /**
    * Sets the transition returned once no sessions remain active.
    * 
    * @param idleTransition the {@link FsmTransition} to take when idle.
    */
   public void setIdleTransition(FsmTransition idleTransition) {
      this.idleTransition = idleTransition;
   }

   /**
    * Reads from all SAP readers and returns the idle transition if no
    * sessions remain active.
    */
   public FsmTransition execute(Object argument) {
      // Every reader is read before counting, so sessions opened or ended by this traffic are
      // reflected in the count.
      for (RtpSapReader rtpSapReader : fsmContext.rtpSapReaderList) {
         rtpSapReader.read();
      }
      
      int activeCnt = 0;
      for (RtpSessionManager rtpSessionManager : fsmContext.rtpSessionManagerList) {
         activeCnt += rtpSessionManager.getActiveSessionCnt();
      }
      // The idle transition may be null if it was never set; a null return means no transition in
      // either case.
      if (activeCnt <= 0) {
         return idleTransition;
      }

      return null;
   }
}
