/*
 * Registration agent for AIS user and group bindings, backed by a per-binding state machine built
 * in the constructor. It turns each SIP listener callback, and each binding check or removal call,
 * into an event for that machine. The machine holds all registration state, so this class only
 * tags each event with the machine's event id and passes the SIP event object as the argument.
 * Repeated checkBinding calls drive registering and refreshing, and removeBinding starts
 * deregistration.
 */
package com.dorlatro.appliance.sipms.rua.ais;

import com.dorlatro.api.rmm.jmx.SipAoRBinding;
import com.dorlatro.api.rmm.jmx.SipAoRBindingType;
import com.dorlatro.appliance.sipms.rua.SipRegistrationUA;
import com.dorlatro.appliance.sipms.rua.SipRegistrationUAContext;
import com.dorlatro.appliance.sipms.rua.ais.fsm.AisUserRegistationUAFsm;
import com.dorlatro.fsm.FsmEvent;

import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;

public class AisUserRegistrationUA extends SipRegistrationUA
{
    private AisUserRegistationUAFsm fsm;

    public AisUserRegistrationUA(SipRegistrationUAContext ruaContext, SipAoRBinding aorBinding)
    {
        super(ruaContext, aorBinding);
        // Only DMR AIS user and group bindings are accepted. Any other type throws before the
        // machine is built, so no agent exists for it.
        if (aorBinding.getType() != SipAoRBindingType.DMR_AIS_USER &&
            aorBinding.getType() != SipAoRBindingType.DMR_AIS_GROUP)
            throw new IllegalArgumentException("Unsupported AoR binding type: " + aorBinding.getType());
        fsm = new AisUserRegistationUAFsm(ruaContext, aorBinding);
    }

    @Override
    public void processRequest(RequestEvent requestEvent)
    {
        fsm.processEvent(new FsmEvent<RequestEvent>(AisUserRegistationUAFsm.SIP_REQUEST_EVENT_ID, requestEvent));
    }

    @Override
    public void processResponse(ResponseEvent responseEvent)
    {
        fsm.processEvent(new FsmEvent<ResponseEvent>(AisUserRegistationUAFsm.SIP_RESPONSE_EVENT_ID, responseEvent));
    }

    @Override
    public void processTransactionTerminated(TransactionTerminatedEvent transactionTerminatedEvent)
    {
        fsm.processEvent(new FsmEvent<TransactionTerminatedEvent>(
                AisUserRegistationUAFsm.SIP_TX_END_EVENT_ID, transactionTerminatedEvent));
    }

    @Override
    public void processDialogTerminated(DialogTerminatedEvent dialogTerminatedEvent)
    {
        fsm.processEvent(new FsmEvent<DialogTerminatedEvent>(
                AisUserRegistationUAFsm.SIP_DLG_END_EVENT_ID, dialogTerminatedEvent));
    }

    @Override
    public void processTimeout(TimeoutEvent timeoutEvent)
    {
        fsm.processEvent(new FsmEvent<TimeoutEvent>(AisUserRegistationUAFsm.SIP_TIMEOUT_EVENT_ID, timeoutEvent));
    }

    @Override
    public void processIOException(IOExceptionEvent ioExceptionEvent)
    {
        fsm.processEvent(new FsmEvent<IOExceptionEvent>(AisUserRegistationUAFsm.SIP_IOEXCEPTION_EVENT_ID, ioExceptionEvent));
    }

    @Override
    public String getCallId()
    {
        return fsm.getCallId();
    }

    /**
     * Sends nothing by itself. The current state compares the elapsed time with its backoff or
     * refresh interval and may ignore the event.
     */
    @Override
    public void checkBinding()
    {
        fsm.processEvent(new FsmEvent<Void>(AisUserRegistationUAFsm.CHECK_BINDING_EVENT_ID));
    }

    @Override
    public void removeBinding()
    {
        fsm.processEvent(new FsmEvent<Void>(AisUserRegistationUAFsm.REMOVE_BINDING_EVENT_ID));
    }

    /**
     * True once the machine reaches its final state. It gets there through deregistration, through
     * an authentication or interval rejection, or through removal before registration.
     */
    @Override
    public boolean isBindingRemoved()
    {
        return fsm.isBindingRemoved();
    }
}
