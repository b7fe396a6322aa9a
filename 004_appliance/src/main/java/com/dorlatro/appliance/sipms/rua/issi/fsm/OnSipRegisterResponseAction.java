/*
 * Handles the reply to a REGISTER for a user binding and picks the pass or fail transition of the
 * state machine. A 401 or 407 reply goes to the helper's challenge handling. A 423 reply copies
 * the server's Min-Expires value into the stored request and resends it. Any other reply except
 * 200 fails. After a 200 or a resent 423, the binding lifetime in milliseconds comes from the
 * reply's Expires header and then from a positive Contact expires, and the action fails if no
 * positive lifetime results. The stored request, the CSeq counter and the lifetime are context
 * fields that the refresh and remove actions also read and advance.
 */
package com.dorlatro.appliance.sipms.rua.issi.fsm;

import com.dorlatro.appliance.sipms.rua.SipRegistrationUAContext;
import com.dorlatro.appliance.sipms.sip.SipSessionSipHelper;
import com.dorlatro.fsm.FsmPassFailAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.util.LogUtility;

import javax.sip.ClientTransaction;
import javax.sip.InvalidArgumentException;
import javax.sip.ResponseEvent;
import javax.sip.header.CSeqHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.MinExpiresHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FSM action to process the response to a SIP REGISTER request.
 *
 */
class OnSipRegisterResponseAction extends FsmPassFailAction<ResponseEvent> {

   // CLASS ATTRIBUTES:
   private static Logger logger = LoggerFactory.getLogger(OnSipRegisterResponseAction.class);

   // INSTANCE ATTRIBUTES:
   private IssiUserRegistationUAFsmContext fsmContext;
   private SipRegistrationUAContext ruaContext;

   public OnSipRegisterResponseAction(IssiUserRegistationUAFsmContext fsmContext) {
      this(fsmContext, null, null);
   }
   public OnSipRegisterResponseAction(IssiUserRegistationUAFsmContext fsmContext, FsmTransition passTransition, FsmTransition failTransition) {
      super(passTransition, failTransition);
      this.fsmContext = fsmContext;
      // Caches the registration context from the FSM context, so that context and its ruaContext
      // must already be set when the action is built.
      this.ruaContext = this.fsmContext.ruaContext;
   }

   @Override
   public FsmTransition execute(ResponseEvent event) {

      SipSessionSipHelper sipHelper = this.ruaContext.sipHelper;
      HeaderFactory sipHeaderFactory = sipHelper.getSipHeaderFactory();

      Response sipResponse = event.getResponse();
      if (sipResponse.getStatusCode() == Response.UNAUTHORIZED || sipResponse.getStatusCode() == Response.PROXY_AUTHENTICATION_REQUIRED) {

         // Process challenge
         ClientTransaction sipClientTxn = this.ruaContext.sipHelper.handleChallenge(event);
         // The counter moves on only when handleChallenge returned a transaction, so the next
         // REGISTER built from the context gets a fresh sequence number.
         if (sipClientTxn != null) fsmContext.cSeq++;
         return (sipClientTxn != null) ? pass(event) : fail(event);
      }

      if (sipResponse.getStatusCode() == Response.INTERVAL_TOO_BRIEF) {

         // Check if we have a "Min-Expires" in the response
         MinExpiresHeader minExpiresHeader = (MinExpiresHeader) sipResponse.getHeader(MinExpiresHeader.NAME);
         // Without Min-Expires there is no allowed interval to retry with, so the reply is treated
         // as a failure.
         if (minExpiresHeader == null) return fail(event);

         // Get or create the 'Expires' header in the Register request
         ExpiresHeader expiresHeader = (ExpiresHeader) fsmContext.registerRequest.getHeader(ExpiresHeader.NAME);
         try {
            // The Expires header is changed on the stored request itself, so later refreshes also
            // ask for the minimum interval and not only this retry.
            if (expiresHeader == null) {
               expiresHeader = sipHeaderFactory.createExpiresHeader(minExpiresHeader.getExpires());
               fsmContext.registerRequest.setHeader(expiresHeader);
            }
            else {
               expiresHeader.setExpires(minExpiresHeader.getExpires());
            }
         }
         catch (InvalidArgumentException e) {
            return fail(event);
         }

         // Set the cseq
         CSeqHeader cseqHeader = (CSeqHeader) fsmContext.registerRequest.getHeader(CSeqHeader.NAME);
         try {
            // The current counter is written and then advanced; for example, cSeq 5 sends CSeq 5
            // and leaves 6 for the next request.
            cseqHeader.setSeqNumber(fsmContext.cSeq);
            fsmContext.cSeq++;
         }
         catch (InvalidArgumentException e) {
            return fail(event);
         }

         // Send the request to the sip provider
         Request sipRequest = (Request) fsmContext.registerRequest.clone();
         // A clone is sent so the transaction gets its own message object and the stored request
         // stays available for later sends. A null transaction means nothing was sent.
         ClientTransaction sipClientTxn = sipHelper.sendRequest(sipRequest);
         if (sipClientTxn == null) return fail(event);

         // Save the expiry time
         fsmContext.expiresMs = expiresHeader.getExpires() * 1000;
      }
      else if (sipResponse.getStatusCode() != Response.OK) {
         LogUtility.warn(logger, fsmContext.callId, "Registartion failed: " + fsmContext.aorBinding);
         return fail(event);
      }

      // A resent 423 also reaches this point, so the lifetime just taken from the retried request
      // can be replaced by Expires or Contact values found in the 423 reply.
      if (logger.isDebugEnabled()) LogUtility.debug(logger, fsmContext.callId, "Registered: " + fsmContext.aorBinding);

      ExpiresHeader expiresHeader = (ExpiresHeader) sipResponse.getHeader(ExpiresHeader.NAME);
      if (expiresHeader != null) {
         // Expires is in seconds; for example, 3600 becomes 3,600,000 ms.
         fsmContext.expiresMs = expiresHeader.getExpires() * 1000;
      }
      ContactHeader contactHeader = (ContactHeader) sipResponse.getHeader(ContactHeader.NAME);
      if (contactHeader != null) {
         // Only a positive Contact expires replaces the value, so a Contact without its own
         // expires parameter leaves the Expires-header result in place.
         if (contactHeader.getExpires() > 0) {
            fsmContext.expiresMs = contactHeader.getExpires() * 1000;
         }
      }

      // If neither header gave a positive value and none was stored earlier, there is no interval
      // to schedule a refresh with, so the registration is failed.
      if (fsmContext.expiresMs <= 0) {
         LogUtility.warn(logger, fsmContext.callId, "Expiry time not defined for: " + fsmContext.aorBinding);
         return fail(event);
      }

      if (logger.isDebugEnabled()) LogUtility.debug(logger, fsmContext.callId, "Expiry time: " + fsmContext.expiresMs + "ms");

      return pass(event);
   }
}
