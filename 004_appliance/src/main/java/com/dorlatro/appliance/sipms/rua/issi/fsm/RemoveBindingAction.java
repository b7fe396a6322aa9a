/*
 * Removes a binding by resending the stored REGISTER with Expires set to 0, which under SIP asks
 * the registrar to drop the binding. It first stamps the next CSeq from the shared context, then
 * sends a clone through the helper and passes when a transaction is returned. Both header changes
 * are made on the stored request itself. The stored request must hold both a CSeq and an Expires
 * header. Any failure clears the stored request through the overridden fail.
 */
package com.dorlatro.appliance.sipms.rua.issi.fsm;

import com.dorlatro.appliance.sipms.rua.SipRegistrationUAContext;
import com.dorlatro.appliance.sipms.sip.SipSessionSipHelper;
import com.dorlatro.fsm.FsmPassFailAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.util.LogUtility;

import javax.sip.ClientTransaction;
import javax.sip.InvalidArgumentException;
import javax.sip.header.CSeqHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.message.Request;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FSM action to remove a SIP Registration Binding.
 *
 */
class RemoveBindingAction extends FsmPassFailAction<Object> {

   // CLASS ATTRIBUTES:
   private static Logger logger = LoggerFactory.getLogger(RemoveBindingAction.class);

   // INSTANCE ATTRIBUTES:
   private IssiUserRegistationUAFsmContext fsmContext;
   private SipRegistrationUAContext ruaContext;

   public RemoveBindingAction(IssiUserRegistationUAFsmContext fsmContext) {
      this(fsmContext, null, null);
   }
   public RemoveBindingAction(IssiUserRegistationUAFsmContext fsmContext, FsmTransition passTransition, FsmTransition failTransition) {
      super(passTransition, failTransition);
      this.fsmContext = fsmContext;
      this.ruaContext = this.fsmContext.ruaContext;
   }

   /**
    * Clears the stored request before taking the fail transition, so a failed deregistration
    * leaves nothing to resend.
    */
   @Override
   protected FsmTransition fail(Object eventArg) {

      // Clear the register request
      fsmContext.registerRequest = null;

      // Done
      return super.fail(eventArg);
   }

   public FsmTransition execute(Object eventObject) {

      if (logger.isDebugEnabled()) LogUtility.debug(logger, fsmContext.callId, "Deregistering: " + fsmContext.aorBinding);

      SipSessionSipHelper sipHelper = ruaContext.sipHelper;

      // Set the cseq
      CSeqHeader cseqHeader = (CSeqHeader) fsmContext.registerRequest.getHeader(CSeqHeader.NAME);
      try {
         // Writes the current counter and then advances it; for example, cSeq 9 is sent and 10 is
         // left for any later request.
         cseqHeader.setSeqNumber(fsmContext.cSeq);
         fsmContext.cSeq++;
      }
      catch (InvalidArgumentException e) {
         return fail(eventObject);
      }

      // Set the Expires to zero
      ExpiresHeader expiresHeader = (ExpiresHeader) fsmContext.registerRequest.getHeader(ExpiresHeader.NAME);
      try {
         // Because the stored request itself now holds Expires 0, any later send of it would also
         // ask for removal.
         expiresHeader.setExpires(0);
      }
      catch (InvalidArgumentException e) {
         return fail(eventObject);
      }

      // Send the request to the sip provider
      Request sipRequest = (Request) fsmContext.registerRequest.clone();
      ClientTransaction sipClientTxn = sipHelper.sendRequest(sipRequest);
      if (sipClientTxn == null) return fail(eventObject);

      // Done
      return pass(eventObject);
   }
}
