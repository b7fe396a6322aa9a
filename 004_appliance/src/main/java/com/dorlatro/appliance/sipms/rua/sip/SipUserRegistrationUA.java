/*
 * Wraps one SipUserRegistationUAFsm for a single address-of-record binding. Each SIP stack
 * callback and each binding command becomes an FsmEvent with a fixed numeric code, which is passed
 * straight to the machine's processEvent. The six SIP callbacks use codes 1025 to 1030 and carry
 * the JAIN SIP event as payload. checkBinding and removeBinding send the payload-free codes 1031
 * and 1032. The call id and the removed flag are read back from the machine.
 */
package com.dorlatro.appliance.sipms.rua.sip;

import com.dorlatro.api.rmm.jmx.SipAoRBinding;
import com.dorlatro.appliance.sipms.rua.SipRegistrationUA;
import com.dorlatro.appliance.sipms.rua.SipRegistrationUAContext;
import com.dorlatro.appliance.sipms.rua.sip.fsm.SipUserRegistationUAFsm;
import com.dorlatro.fsm.FsmEvent;

import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;

/**
 * User SIP Registration User Agent.  This UA is responsible for refreshing the SIP Registration
 * Binding for a SIP user.
 *
 */
public class SipUserRegistrationUA extends SipRegistrationUA {

   // INSTANCE ATTRIBUTES:
   private SipUserRegistationUAFsm fsm;

   // CONSTRUCTORS:
   public SipUserRegistrationUA(SipRegistrationUAContext ruaContext, SipAoRBinding aorBinding) {
      super(ruaContext, aorBinding);
      // The machine is built from the same context and binding that were passed to the superclass.
      this.fsm = new SipUserRegistationUAFsm(ruaContext, aorBinding);
   }

   // PUBLIC METHODS:
   public void processRequest(RequestEvent requestEvent) {
      // Each callback differs only in its code and payload, so the machine tells the kinds apart
      // by the code alone.
      this.fsm.processEvent(new FsmEvent(1025, requestEvent));
   }
   public void processResponse(ResponseEvent responseEvent) {
      this.fsm.processEvent(new FsmEvent(1026, responseEvent));
   }
   public void processTransactionTerminated(TransactionTerminatedEvent transactionTerminatedEvent) {
      this.fsm.processEvent(new FsmEvent(1027, transactionTerminatedEvent));
   }
   public void processDialogTerminated(DialogTerminatedEvent dialogTerminatedEvent) {
      this.fsm.processEvent(new FsmEvent(1028, dialogTerminatedEvent));
   }
   public void processTimeout(TimeoutEvent timeoutEvent) {
      this.fsm.processEvent(new FsmEvent(1029, timeoutEvent));
   }
   public void processIOException(IOExceptionEvent ioExceptionEvent) {
      this.fsm.processEvent(new FsmEvent(1030, ioExceptionEvent));
   }
   public String getCallId() {
      return this.fsm.getCallId();
   }
   public void checkBinding() {
      // Carries no payload; any action depends only on the machine's current state.
      this.fsm.processEvent(new FsmEvent(1031));
   }
   public void removeBinding() {
      // Carries no payload; whether a deregistering REGISTER follows is left to the machine's
      // state.
      this.fsm.processEvent(new FsmEvent(1032));
   }
   public boolean isBindingRemoved() {
      // Only queries the machine and sends no event.
      return this.fsm.isBindingRemoved();
   }
}
