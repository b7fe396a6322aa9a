/*
 * Typed view over a message body for registration parameters. Getters fetch an attribute by its
 * long field name and cast it to the expected class, and setters add the attribute. The body given
 * to the constructor, or a new empty one, goes to the superclass, whose getAttribute and
 * addAttribute the accessors call.
 */
package com.dorlatro.protocol.issi.body;

import com.dorlatro.protocol.issi.body.register.IssiRConfirmRegister;
import com.dorlatro.protocol.issi.body.register.IssiREmergencyModeRegister;
import com.dorlatro.protocol.issi.body.register.IssiRForceRegister;
import com.dorlatro.protocol.issi.body.register.IssiRSuAuthentication;
import com.dorlatro.protocol.issi.body.register.IssiRSuPressence;
import com.dorlatro.protocol.issi.body.register.IssiRSuRoaming;
import com.dorlatro.protocol.issi.body.register.IssiRSupportedVocoderMode;
import com.dorlatro.protocol.issi.body.register.IssiSncChange;

/**
 * ISSI Register service profile parameters (<code>%BODY</code> message)
 */
public class IssiRegisterParameters extends IssiServiceProfile {

    public IssiRegisterParameters() {
        // Without an argument, the view wraps a new empty IssiBody.
        this(new IssiBody());
    }
    public IssiRegisterParameters(IssiBody issiBody) {
        super(issiBody);
    }
    public IssiRConfirmRegister getConfirmRegister() {
        // Returns null when the field is absent. An attribute of another class under the same name
        // fails the cast with ClassCastException.
        return (IssiRConfirmRegister) getAttribute("r-confirm");
    }
    public void setConfirmRegister(IssiRConfirmRegister attribute) {
        // The name used for storage comes from the argument's own getField, not from this setter.
        addAttribute(attribute);
    }
    public IssiREmergencyModeRegister getEmergencyModeRegister() {
        return (IssiREmergencyModeRegister) getAttribute("r-emergency");
    }
    public void setEmergencyModeRegister(IssiREmergencyModeRegister attribute) {
        addAttribute(attribute);
    }
    public IssiRForceRegister getForceRegister() {
        return (IssiRForceRegister) getAttribute("r-force");
    }
    public void setForceRegister(IssiRForceRegister attribute) {
        addAttribute(attribute);
    }
    public IssiRSuAuthentication getSuAuthentication() {
        return (IssiRSuAuthentication) getAttribute("r-authentication");
    }
    public void setSuAuthentication(IssiRSuAuthentication attribute) {
        addAttribute(attribute);
    }
    public IssiRSuPressence getSuPressence() {
        return (IssiRSuPressence) getAttribute("r-presence");
    }
    public void setSuPressence(IssiRSuPressence attribute) {
        addAttribute(attribute);
    }
    public IssiRSuRoaming getSuRoaming() {
        return (IssiRSuRoaming) getAttribute("r-roaming");
    }
    public void setSuRoaming(IssiRSuRoaming attribute) {
        addAttribute(attribute);
    }
    public IssiSncChange getSncChange() {
        // Unlike the other keys in this class, this one has no "r-" prefix.
        return (IssiSncChange) getAttribute("snc-change");
    }
    public void setSncChange(IssiSncChange attribute) {
        addAttribute(attribute);
    }
    public IssiRSupportedVocoderMode getSupportedVocoderMode() {
        return (IssiRSupportedVocoderMode) getAttribute("r-vocodermode");
    }
    public void setSupportedVocoderMode(IssiRSupportedVocoderMode attribute) {
        addAttribute(attribute);
    }

}
