/*
 * Typed view over a message body for call parameters. Each getter looks a field up by name and
 * casts the result to the matching attribute class, and each setter adds the attribute. The body
 * passed in, or a new empty one, goes to the superclass, whose getAttribute and addAttribute every
 * accessor here calls.
 */
package com.dorlatro.protocol.issi.body;

import com.dorlatro.protocol.issi.body.call.IssiCConsoleTransmitPriority;
import com.dorlatro.protocol.issi.body.call.IssiCDuplexMode;
import com.dorlatro.protocol.issi.body.call.IssiCGroupCallType;
import com.dorlatro.protocol.issi.body.call.IssiCIncallRoaming;
import com.dorlatro.protocol.issi.body.call.IssiCInitialTrasmitter;
import com.dorlatro.protocol.issi.body.call.IssiCPreference;
import com.dorlatro.protocol.issi.body.call.IssiCProtected;
import com.dorlatro.protocol.issi.body.call.IssiCRfResourceAvailability;

/**
 * ISSI Call service profile parameters (<code>%BODY</code> message)
 */
public class IssiCallParameters extends IssiServiceProfile {
    public IssiCallParameters() {
        // With no body given, the view starts from a new empty IssiBody.
        this(new IssiBody());
    }
    public IssiCallParameters(IssiBody issiBody) {
        super(issiBody);
    }
    public IssiCConsoleTransmitPriority getConsoleTransmitPriority() {
        // Returns null when the field is absent. A different attribute class stored under this
        // name would fail the cast with ClassCastException.
        return (IssiCConsoleTransmitPriority) getAttribute("c-consoletransmitrequestpriority");
    }
    public void setConsoleTransmitPriority(IssiCConsoleTransmitPriority attribute) {
        // Setting goes through addAttribute, so the argument's own field name decides where it is
        // stored; this method does not check it.
        addAttribute(attribute);
    }
    public IssiCDuplexMode getDuplexMode() {
        return (IssiCDuplexMode) getAttribute("c-duplex");
    }
    public void setDuplexMode(IssiCDuplexMode attribute) {
        addAttribute(attribute);
    }
    public IssiCGroupCallType getGroupCallType() {
        return (IssiCGroupCallType) getAttribute("c-groupcalltype");
    }
    public void setGroupCallType(IssiCGroupCallType attribute) {
        addAttribute(attribute);
    }
    public IssiCIncallRoaming getIncallRoaming() {
        return (IssiCIncallRoaming) getAttribute("c-incallroaming");
    }
    public void setIncallRoaming(IssiCIncallRoaming attribute) {
        addAttribute(attribute);
    }
    public IssiCInitialTrasmitter getInitialTrasmitter() {
        // Keys are lowercase long field names, such as "c-initrans" for the initial transmitter.
        return (IssiCInitialTrasmitter) getAttribute("c-initrans");
    }
    public void setInitialTrasmitter(IssiCInitialTrasmitter attribute) {
        addAttribute(attribute);
    }
    public IssiCPreference getPreference() {
        return (IssiCPreference) getAttribute("c-pref");
    }
    public void setPreference(IssiCPreference attribute) {
        addAttribute(attribute);
    }
    public IssiCProtected getProtected() {
        return (IssiCProtected) getAttribute("c-protected");
    }
    public void setProtected(IssiCProtected attribute) {
        addAttribute(attribute);
    }
    public IssiCRfResourceAvailability getRfResourceAvailability() {
        return (IssiCRfResourceAvailability) getAttribute("c-resavail");
    }
    public void setRfResourceAvailability(IssiCRfResourceAvailability attribute) {
        addAttribute(attribute);
    }
}
