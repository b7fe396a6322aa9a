/*
 * Typed view over a message body for group service profile attributes. Each fixed field has a
 * getter that fetches by name and casts to its attribute class, and a setter that adds the
 * attribute. Manufacturer-specific fields differ: the caller supplies the name, and attributes
 * with different names can coexist. The body given to the constructor, or a new empty one, goes to
 * the superclass, whose getAttribute and addAttribute all the accessors call.
 */
package com.dorlatro.protocol.issi.body;

import com.dorlatro.protocol.issi.body.group.IssiGAccessPermission;
import com.dorlatro.protocol.issi.body.group.IssiGAlias;
import com.dorlatro.protocol.issi.body.group.IssiGAnnouncementGroup;
import com.dorlatro.protocol.issi.body.group.IssiGConfirmedCallSetupTime;
import com.dorlatro.protocol.issi.body.group.IssiGEmergencyCapable;
import com.dorlatro.protocol.issi.body.group.IssiGEmergencyPreemption;
import com.dorlatro.protocol.issi.body.group.IssiGInterconnectFlag;
import com.dorlatro.protocol.issi.body.group.IssiGInterconnectSecurity;
import com.dorlatro.protocol.issi.body.group.IssiGInterruptMode;
import com.dorlatro.protocol.issi.body.group.IssiGManufacturerSpecific;
import com.dorlatro.protocol.issi.body.group.IssiGPriority;
import com.dorlatro.protocol.issi.body.group.IssiGRfHangTime;
import com.dorlatro.protocol.issi.body.group.IssiGSecurityLevel;

/**
 * ISSI Group service profile parameters (<code>%BODY</code> message)
 */
public class IssiGroupServiceProfile extends IssiServiceProfile {

    public IssiGroupServiceProfile() {
        // The default constructor starts from a new empty IssiBody.
        this(new IssiBody());
    }
    public IssiGroupServiceProfile(IssiBody issiBody) {
        super(issiBody);
    }
    public IssiGAlias getAllias() {
        // Each getter returns null when its field is missing and throws ClassCastException if the
        // stored attribute is of another class.
        return (IssiGAlias) getAttribute("g-alias");
    }
    public void setAllias(IssiGAlias attribute) {
        // The field name used for storage is the argument's own; no name is chosen here.
        addAttribute(attribute);
    }
    public IssiGAccessPermission getAccessPermission() {
        return (IssiGAccessPermission) getAttribute("g-access");
    }
    public void setAccessPermission(IssiGAccessPermission attribute) {
        addAttribute(attribute);
    }
    public IssiGAnnouncementGroup getAnnouncementGroup() {
        return (IssiGAnnouncementGroup) getAttribute("g-agroup");
    }
    public void setAnnouncementGroup(IssiGAnnouncementGroup attribute) {
        addAttribute(attribute);
    }
    public IssiGConfirmedCallSetupTime getConfirmedCallSetupTime() {
        // This key is the only one in this class written with an uppercase letter.
        return (IssiGConfirmedCallSetupTime) getAttribute("g-ccsetupT");
    }
    public void setConfirmedCallSetupTime(IssiGConfirmedCallSetupTime attribute) {
        addAttribute(attribute);
    }
    public IssiGEmergencyCapable getEmergencyCapable() {
        return (IssiGEmergencyCapable) getAttribute("g-ecap");
    }
    public void setEmergencyCapable(IssiGEmergencyCapable attribute) {
        addAttribute(attribute);
    }
    public IssiGEmergencyPreemption getEmergencyPreemption() {
        return (IssiGEmergencyPreemption) getAttribute("g-eprempt");
    }
    public void setEmergencyPreemption(IssiGEmergencyPreemption attribute) {
        addAttribute(attribute);
    }
    public IssiGInterconnectFlag getInterconnectFlag() {
        return (IssiGInterconnectFlag) getAttribute("g-ic");
    }
    public void setInterconnectFlag(IssiGInterconnectFlag attribute) {
        addAttribute(attribute);
    }
    public IssiGInterconnectSecurity getInterconnectSecurity() {
        return (IssiGInterconnectSecurity) getAttribute("g-icsecstart");
    }
    public void setInterconnectSecurity(IssiGInterconnectSecurity attribute) {
        addAttribute(attribute);
    }
    public IssiGInterruptMode getInterruptMode() {
        return (IssiGInterruptMode) getAttribute("g-intmode");
    }
    public void setInterruptMode(IssiGInterruptMode attribute) {
        addAttribute(attribute);
    }
    // manufacturer specific fields are looked up by their full or compact name
    public IssiGManufacturerSpecific getManufacturerSpecific(String field) {
        // The caller passes either the long or the compact name. The cast assumes the attribute
        // stored under that name is an IssiGManufacturerSpecific.
        return (IssiGManufacturerSpecific) getAttribute(field);
    }
    public void addManufacturerSpecific(IssiGManufacturerSpecific attribute) {
        // Unlike the fixed setters, these attributes have no single field name. Each carries its
        // own, so calls with different names target different entries.
        addAttribute(attribute);
    }
    public IssiGPriority getPriority() {
        return (IssiGPriority) getAttribute("g-pri");
    }
    public void setPriority(IssiGPriority attribute) {
        addAttribute(attribute);
    }
    public IssiGRfHangTime getRfHangTime() {
        return (IssiGRfHangTime) getAttribute("g-rfhangt");
    }
    public void setRfHangTime(IssiGRfHangTime attribute) {
        addAttribute(attribute);
    }
    public IssiGSecurityLevel getSecurityLevel() {
        return (IssiGSecurityLevel) getAttribute("g-sec");
    }
    public void setSecurityLevel(IssiGSecurityLevel attribute) {
        addAttribute(attribute);
    }
}
