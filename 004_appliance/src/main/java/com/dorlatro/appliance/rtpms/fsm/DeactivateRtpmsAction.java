/*
 * Undoes ActivateRtpmsAction on the shared FSM context: it cancels the license expiry timer,
 * closes the SAP readers, drops the session managers, flushes and closes the session-topic sender,
 * shuts the FSM timer down and closes the notice log. Each field is checked for null first, so it
 * can run after a partial activation, and it nulls what it releases.
 */
package com.dorlatro.appliance.rtpms.fsm;

import com.dorlatro.appliance.rtpms.sm.RtpSapReader;
import com.dorlatro.fsm.FsmBasicAction;
import com.dorlatro.fsm.FsmTransition;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeactivateRtpmsAction
extends FsmBasicAction
{
   private static Logger logger =
      LoggerFactory.getLogger(DeactivateRtpmsAction.class);

   private RtpMediaServerFsmContext fsmContext;

   public DeactivateRtpmsAction(RtpMediaServerFsmContext fsmContext) {
      this.fsmContext = fsmContext;
   }

   @Override
   public void execute() {
      if (logger.isDebugEnabled()) logger.debug("Deactivating RTP Media Server ...");
      
      // -------------------------
      // Cancel Licence Expiry
      // -------------------------
      if (fsmContext.licenseEventFuture != null) {
         logger.info("Cancelling License Expiry Event timer ...");
         // Cancelled first so the expiry event cannot fire while the rest is being torn down.
         fsmContext.licenseEventFuture.cancel(true);
         while (!fsmContext.licenseEventFuture.isDone()) {
            try { Thread.sleep(500); } catch (InterruptedException ie) { }
         }
         logger.info("Canceled License Expiry Event timer");
         fsmContext.licenseEventFuture = null;
      }

      // Stop all of the SAP readers.
      if (fsmContext.rtpSapReaderList != null) {
         for (RtpSapReader rtpSapReader : fsmContext.rtpSapReaderList) {
            // Readers are closed before the sender, so no new packets reach the session managers
            // while the sender is being flushed.
            rtpSapReader.close();
         }
         fsmContext.rtpSapReaderList.clear();
         fsmContext.rtpSapReaderList = null;
      }
      
      if (fsmContext.rtpSessionManagerList != null) {
         fsmContext.rtpSessionManagerList.clear();
         fsmContext.rtpSessionManagerList = null;
      }
      if (fsmContext.sessionTopicSender != null) {
         // Flush any buffered messages before closing the sender.
         fsmContext.sessionTopicSender.flush();
         fsmContext.sessionTopicSender.close();
         fsmContext.sessionTopicSender = null;
      }
      fsmContext.sessionTopicTracer = null;

      if (fsmContext.fsmTimer != null) {
         // Shutting the timer down after the readers and sender are gone stops any other scheduled
         // one-shot events as well.
         fsmContext.fsmTimer.shutdown();
         fsmContext.fsmTimer = null;
      }

      // Called unconditionally, unlike the steps above, because noticeLog is never nulled here.
      fsmContext.noticeLog.close();

      if (logger.isDebugEnabled()) logger.debug("RTP Media Server is no longer active");
   }

   @Override
   public FsmTransition onThrowable(Throwable t) {
      logger.error("Unexpected", t);
      return null;
   }
}
