/*
 * Builds and sends the REGISTER request that adds the AoR binding at its registrar, then reports
 * pass or fail to the state machine that created it. It reads the binding and the per-binding
 * counters from the shared FSM context and takes its factories from the SIP helper. It advances
 * the context CSeq, records the granted lifetime in milliseconds for the refresh timer, and stores
 * a copy of the request. A header that cannot be built, or a send that yields no client
 * transaction, ends in fail, which clears that stored copy.
 */
package com.dorlatro.appliance.sipms.rua.ais.fsm;

import com.dorlatro.api.rmm.jmx.SipAoRBindingType;
import com.dorlatro.appliance.sipms.rua.SipRegistrationUAContext;
import com.dorlatro.appliance.sipms.sip.SipSessionSipHelper;
import com.dorlatro.fsm.FsmPassFailAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.protocol.ais.sip.header.AisReachHeader;
import com.dorlatro.util.LogUtility;

import gov.nist.javax.sip.Utils;
import gov.nist.javax.sip.message.SIPRequest;

import java.text.ParseException;

import javax.sip.ClientTransaction;
import javax.sip.InvalidArgumentException;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.URI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.MaxForwardsHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.Request;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Sends Register request
class AddBindingAction extends FsmPassFailAction<Object>
{
    private static Logger logger = LoggerFactory.getLogger(AddBindingAction.class);

    private AisUserRegistationUAFsmContext fsmContext;
    private SipRegistrationUAContext ruaContext;

    public AddBindingAction(AisUserRegistationUAFsmContext fsmContext)
    {
        this(fsmContext, null, null);
    }

    public AddBindingAction(AisUserRegistationUAFsmContext fsmContext, FsmTransition passTransition, FsmTransition failTransition)
    {
        super(passTransition, failTransition);
        this.fsmContext = fsmContext;
        this.ruaContext = this.fsmContext.ruaContext;
    }

    @Override
    protected FsmTransition fail(Object argument)
    {
        // Just in case
        fsmContext.registerRequest = null;
        return super.fail(argument);
    }

    @Override
    public FsmTransition execute(Object argument)
    {
        if (logger.isDebugEnabled())
            LogUtility.debug(logger, fsmContext.callId, "Registering: " + fsmContext.aorBinding);

        SipSessionSipHelper sipHelper = ruaContext.sipHelper;
        HeaderFactory sipHeaderFactory = sipHelper.getSipHeaderFactory();
        AddressFactory sipAddressFactory = sipHelper.getSipAddressFactory();

        try
        {
            // The request URI is the binding's registrar with the sip scheme prepended; for
            // example, a registrar of host:5060 gives sip:host:5060.
            URI requestURI = sipAddressFactory.createURI("sip:" + fsmContext.aorBinding.getRegistrar());
            ViaHeader viaHeader = fsmContext.ruaContext.sipHelper.getUdpViaHeader();
            MaxForwardsHeader maxForwardsHeader = sipHeaderFactory.createMaxForwardsHeader(70);
            // To and From both name the AoR, with the optional display name placed before the
            // angle-bracketed URI.
            String addressText = "<sip:" + fsmContext.aorBinding.getAorAddress() + ">";
            if (fsmContext.aorBinding.getAorDisplayName() != null)
                addressText = fsmContext.aorBinding.getAorDisplayName() + " " + addressText;
            Address uAddress = sipAddressFactory.createAddress(addressText);
            ToHeader toHeader = sipHeaderFactory.createToHeader(uAddress, null);
            // From gets a freshly generated tag on each send, while To carries no tag.
            FromHeader fromHeader =
                    sipHeaderFactory.createFromHeader(uAddress, Utils.getInstance().generateTag());
            CallIdHeader callIdHeader = sipHeaderFactory.createCallIdHeader(fsmContext.callId);
            // The CSeq header takes the counter before it is incremented. The first REGISTER of a
            // binding carries 1 and leaves 2 in the context for the next request on the same
            // Call-ID.
            CSeqHeader cseqHeader = sipHeaderFactory.createCSeqHeader(fsmContext.cSeq, Request.REGISTER);
            fsmContext.cSeq++;
            addressText = "<sip:" + fsmContext.aorBinding.getLocationAddress() + ">";
            if (fsmContext.aorBinding.getAorDisplayName() != null)
                addressText = fsmContext.aorBinding.getAorDisplayName() + " " + addressText;
            uAddress = sipAddressFactory.createAddress(addressText);
            ContactHeader contactHeader = sipHeaderFactory.createContactHeader(uAddress);
            ExpiresHeader expiresHeader = null;
            // A positive lifetime is sent both as the Expires header and as the Contact expires
            // parameter. Zero or a negative lifetime falls back to 3600 seconds in both places.
            if (fsmContext.aorBinding.getLifetime() > 0)
            {
                expiresHeader = sipHeaderFactory.createExpiresHeader((int) fsmContext.aorBinding.getLifetime());
                contactHeader.setExpires((int) fsmContext.aorBinding.getLifetime());
            }
            else
            {
                expiresHeader = sipHeaderFactory.createExpiresHeader(3600);
                contactHeader.setExpires(3600);
            }
            // The granted lifetime in milliseconds feeds the registered state's refresh timer; the
            // 3600 second fallback becomes 3,600,000 ms.
            fsmContext.expiresMs = expiresHeader.getExpires() * 1000;
            // The value is group for DMR_AIS_GROUP and individual otherwise. The cast requires the
            // header factory to return an AisReachHeader for this header name.
            String aisReach = "individual";
            if (fsmContext.aorBinding.getType() == SipAoRBindingType.DMR_AIS_GROUP)
                aisReach = "group";
            AisReachHeader aisReachHeader = (AisReachHeader)sipHeaderFactory.createHeader("Ais-Reach", aisReach);

            SIPRequest sipRequest = new SIPRequest();
            sipRequest.setMethod(Request.REGISTER);
            sipRequest.setRequestURI(requestURI);
            sipRequest.setHeader(viaHeader);
            sipRequest.setHeader(maxForwardsHeader);
            sipRequest.setHeader(fromHeader);
            sipRequest.setHeader(toHeader);
            sipRequest.setHeader(callIdHeader);
            sipRequest.setHeader(cseqHeader);
            sipRequest.setHeader(contactHeader);
            sipRequest.setHeader(expiresHeader);
            sipRequest.setHeader(aisReachHeader);

            // The copy kept in the context has the branch removed from its Via. This transaction's
            // branch then stays only on the sent request and is not carried into any request later
            // sent from the copy.
            fsmContext.registerRequest = (Request)sipRequest.clone();
            viaHeader = (ViaHeader)fsmContext.registerRequest.getHeader("Via");
            viaHeader.removeParameter("branch");

            // A null transaction is treated as a failed send.
            ClientTransaction sipClientTxn = sipHelper.sendRequest(sipRequest);
            if (sipClientTxn == null)
                return fail(argument);
        }
        catch (InvalidArgumentException | ParseException ex)
        {
            LogUtility.error(logger, fsmContext.callId, "Cannot create a REGISTER request", ex);
            return fail(argument);
        }

        return pass(argument);
    }
}
