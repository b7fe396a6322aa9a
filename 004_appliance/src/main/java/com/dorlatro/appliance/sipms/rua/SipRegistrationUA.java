/*
 * Base for a user agent that keeps one SIP address-of-record binding at a registrar. It receives
 * SIP stack callbacks as a listener, and subclasses implement the binding check, the removal and
 * the removed-state query.
 */
package com.dorlatro.appliance.sipms.rua;

import com.dorlatro.api.rmm.jmx.SipAoRBinding;

import javax.sip.SipListener;

public abstract class SipRegistrationUA implements SipListener
{
    protected SipRegistrationUAContext ruaContext;
    protected SipAoRBinding aorBinding;

    public SipRegistrationUA(SipRegistrationUAContext ruaContext, SipAoRBinding aorBinding)
    {
        this.ruaContext = ruaContext;
        this.aorBinding = aorBinding;
    }

    public SipAoRBinding getAorBinding()
    {
        return aorBinding;
    }

    public abstract String getCallId();

    public abstract void checkBinding();
    public abstract void removeBinding();
    public abstract boolean isBindingRemoved();
}
