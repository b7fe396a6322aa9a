/*
 * Carries the SIP helper that registration agents use to get header factories and send requests.
 */
package com.dorlatro.appliance.sipms.rua;

import com.dorlatro.appliance.sipms.sip.SipSessionSipHelper;

public class SipRegistrationUAContext
{
    public SipSessionSipHelper sipHelper;
}
