package com.dorlatro.protocol.sip;

import gov.nist.core.StackLogger;

/**
 * Holds the logging objects the SIP stack creates by class name (see
 * {@link SipStackLogger} and {@link SipServerLogger}), so the server logger
 * can reach the stack logger.
 */
public class SipStackObjects {

    /** The first stack logger the SIP stack created. */
    public static volatile StackLogger stackLogger;

    private SipStackObjects() {
    }
}
