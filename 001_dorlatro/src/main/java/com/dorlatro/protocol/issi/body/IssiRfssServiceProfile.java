package com.dorlatro.protocol.issi.body;

import com.dorlatro.protocol.issi.body.rfss.IssiRAdjecentSite;
import com.dorlatro.protocol.issi.body.rfss.IssiRClearConfirmedGroupCallCapability;
import com.dorlatro.protocol.issi.body.rfss.IssiRClearGroupCallCapability;
import com.dorlatro.protocol.issi.body.rfss.IssiRClearUserToUserCallCapability;
import com.dorlatro.protocol.issi.body.rfss.IssiREncryptedConfirmedGroupCallCapability;
import com.dorlatro.protocol.issi.body.rfss.IssiREncryptedGroupCallCapability;
import com.dorlatro.protocol.issi.body.rfss.IssiREncryptedUserToUserCallCapability;
import com.dorlatro.protocol.issi.body.rfss.IssiRGroupRoamingCapability;
import com.dorlatro.protocol.issi.body.rfss.IssiRManufacturerSpecific;
import com.dorlatro.protocol.issi.body.rfss.IssiRPacketDataCapability;
import com.dorlatro.protocol.issi.body.rfss.IssiRRfssKnownCapability;
import com.dorlatro.protocol.issi.body.rfss.IssiRSdCallAlertCapability;
import com.dorlatro.protocol.issi.body.rfss.IssiRSdEmergencyAlarmCancelCapability;
import com.dorlatro.protocol.issi.body.rfss.IssiRSdEmergencyAlarmCapability;
import com.dorlatro.protocol.issi.body.rfss.IssiRSdGroupEmergencyCancelCapability;
import com.dorlatro.protocol.issi.body.rfss.IssiRSdRadioCheckCapability;
import com.dorlatro.protocol.issi.body.rfss.IssiRSdRadioDetachCapability;
import com.dorlatro.protocol.issi.body.rfss.IssiRSdRadioInhibitCapability;
import com.dorlatro.protocol.issi.body.rfss.IssiRSdRadioUninhibitCapability;
import com.dorlatro.protocol.issi.body.rfss.IssiRSdRadioUnitMonitorCapability;
import com.dorlatro.protocol.issi.body.rfss.IssiRSdRadioUnitMonitorEnhancedCapability;
import com.dorlatro.protocol.issi.body.rfss.IssiRSdShortMessageCapability;
import com.dorlatro.protocol.issi.body.rfss.IssiRSdStatusQueryCapability;
import com.dorlatro.protocol.issi.body.rfss.IssiRSdStatusUpdateCapability;
import com.dorlatro.protocol.issi.body.rfss.IssiRUnitRoamingCapability;
import com.dorlatro.protocol.issi.body.rfss.IssiRVocoderModeCapability;

/**
 * The rfss service profile provides an access point to querying and laying out
 * the rfss attributes held in an issi body.
 */
public class IssiRfssServiceProfile extends IssiServiceProfile {

	/**
	 * Construct an empty rfss service profile.
	 */
	public IssiRfssServiceProfile() {
		// The no-argument form starts from a fresh, empty body. Read it back through getIssiBody
		// to send or inspect what the setters laid out.
		this(new IssiBody());
	}
	
	/**
	 * Construct an rfss service profile using an existing issi body instance.
	 * 
	 * @param issiBody
	 *            Issi body to use within the service profile.
	 */
	public IssiRfssServiceProfile(IssiBody issiBody) {
		// The given body is kept by reference, not copied. Attributes added here therefore appear
		// in the caller's body and in any other profile wrapping it.
		super(issiBody);
	}
	
	/**
	 * Retrieve the 'RAdjecentSite' attribute value.
	 * 
	 * @return Attribute value
	 */
	public IssiRAdjecentSite getAjecentSite() {
		// The cast assumes the body holds an IssiRAdjecentSite under "r-adjsite". Any other
		// attribute type stored under that field makes this throw ClassCastException, and the same
		// holds for every typed getter below.
		return (IssiRAdjecentSite) getAttribute("r-adjsite");
	}
	
	/**
	 * Set the 'RAdjecentSite' attribute value.
	 * 
	 * @param attribute Attribute value.
	 */
	public void setAdjecentSite(IssiRAdjecentSite attribute) {
		// No field name is passed here, so the key comes from the attribute or the body, not from
		// this method. The "r-adjsite" lookup above only finds this value if that key matches.
		addAttribute(attribute);
	}
	
	/**
	 * Retrieve the 'RClearConfirmedGroupCallCapability' attribute value.
	 * 
	 * @return Attribute value
	 */
	public IssiRClearConfirmedGroupCallCapability getClearConfirmedGroupCallCapability() {
		// "r-gcall-cconf" is the clear confirmed field and "r-gcall-econf" the encrypted one.
		// Swapping the two literals would hand back the other type and fail the cast.
		return (IssiRClearConfirmedGroupCallCapability) getAttribute("r-gcall-cconf");
	}
	
	/**
	 * Set the 'RClearConfirmedGroupCallCapability' attribute value.
	 * 
	 * @param attribute Attribute value.
	 */
	public void setClearConfirmedGroupCallCapability(
			IssiRClearConfirmedGroupCallCapability attribute) {
		addAttribute(attribute);
	}
	
	/**
	 * Retrieve the 'RClearGroupCall' attribute value.
	 * 
	 * @return Attribute value
	 */
	public IssiRClearGroupCallCapability getClearGroupCallCapability() {
		// "r-gcall-clear" and "r-gcall-sec" separate clear from encrypted group call capability.
		// Keep each literal paired with its own type.
		return (IssiRClearGroupCallCapability) getAttribute("r-gcall-clear");
	}
	
	/**
	 * Set the 'RClearGroupCall' attribute value.
	 * 
	 * @param attribute Attribute value.
	 */
	public void setClearGroupCallCapability(IssiRClearGroupCallCapability attribute) {
		addAttribute(attribute);
	}
	
	/**
	 * Retrieve the 'RClearUserToUserCallCapability' attribute value.
	 * 
	 * @return Attribute value
	 */
	public IssiRClearUserToUserCallCapability getClearUserToUserCallCapability() {
		// This is the clear half of the user-to-user pair; "r-ucall-sec" below is the encrypted
		// half.
		return (IssiRClearUserToUserCallCapability)
			     getAttribute("r-ucall-clear");
	}
	
	/**
	 * Set the 'RClearUserToUserCallCapability' attribute value.
	 * 
	 * @param attribute Attribute value.
	 */
	public void setClearUserToUserCallCapability(IssiRClearUserToUserCallCapability attribute) {
		addAttribute(attribute);
	}
	
	/**
	 * Retrieve the 'REncryptedConfirmedGroupCallCapability' attribute value.
	 * 
	 * @return Attribute value
	 */
	public IssiREncryptedConfirmedGroupCallCapability getEncryptedConfirmedGroupCallCapability() {
		return (IssiREncryptedConfirmedGroupCallCapability)
			     getAttribute("r-gcall-econf");
	}
	
	/**
	 * Set the 'REncryptedConfirmedGroupCallCapability' attribute value.
	 * 
	 * @param attribute
	 *            Attribute value.
	 */
	public void setEncryptedConfirmedGroupCallCapability(IssiREncryptedConfirmedGroupCallCapability attribute) {
		addAttribute(attribute);
	}
			
	/**
	 * Retrieve the 'REncryptedGroupCallCapability' attribute value.
	 * 
	 * @return Attribute value
	 */
	public IssiREncryptedGroupCallCapability getEncryptedGroupCallCapability() {
		// Encrypted capabilities here use "sec" rather than "enc", except the confirmed group
		// call, which uses "econf".
		return (IssiREncryptedGroupCallCapability) getAttribute("r-gcall-sec");
	}
	
	/**
	 * Set the 'REncryptedGroupCallCapability' attribute value.
	 * 
	 * @param attribute Attribute value.
	 */
	public void setEncryptedGroupCallCapability(IssiREncryptedGroupCallCapability attribute) {
		addAttribute(attribute);
	}
	
	/**
	 * Retrieve the 'REncryptedUserToUserCallCapability' attribute value.
	 * 
	 * @return Attribute value
	 */
	public IssiREncryptedUserToUserCallCapability getEncryptedUserToUserCallCapability() {
		return (IssiREncryptedUserToUserCallCapability)
			     getAttribute("r-ucall-sec");
	}
	
	/**
	 * Set the 'REncryptedUserToUserCallCapability' attribute value.
	 * 
	 * @param attribute Attribute value.
	 */
	public void setEncryptedUserToUserCallCapability(IssiREncryptedUserToUserCallCapability attribute) {
		addAttribute(attribute);
	}
	
	/**
	 * Retrieve the 'RGroupRoamingCapability' attribute value.
	 * 
	 * @return Attribute value
	 */
	public IssiRGroupRoamingCapability getGroupRoamingCapability() {
		return (IssiRGroupRoamingCapability) getAttribute("r-roam-grp");
	}
	
	/**
	 * Set the 'RGroupRoamingCapability' attribute value.
	 * 
	 * @param attribute Attribute value.
	 */
	public void setGroupRoamingCapability(IssiRGroupRoamingCapability attribute) {
		addAttribute(attribute);
	}
	
	/**
	 * Retrieve the manufacturer specific attribute stored under the given
	 * field name.
	 * 
	 * @param field Field name of the manufacturer specific attribute.
	 * @return Attribute value
	 */
	public IssiRManufacturerSpecific getManufacturerSpecific(String field) {
		// Unlike the fixed-field getters, the caller names the field, so this can reach any key in
		// the body, including ones outside the "r-" set. The stored attribute must still be an
		// IssiRManufacturerSpecific or the cast throws.
		return (IssiRManufacturerSpecific) getAttribute(field);
	}
	
	/**
	 * Set the 'RManufacturerSpecific' attribute value.
	 * 
	 * @param attribute Attribute value.
	 */
	public void setManufacturerSpecific(IssiRManufacturerSpecific attribute) {
		// This setter does not choose a field either, so a caller must already know the field to
		// read the value back through getManufacturerSpecific.
		addAttribute(attribute);
	}
	
	/**
	 * Retrieve the 'RPacketDataCapability' attribute value.
	 * 
	 * @return Attribute value
	 */
	public IssiRPacketDataCapability getPacketDataCapability() {
		return (IssiRPacketDataCapability) getAttribute("r-pdata");
	}
	
	/**
	 * Set the 'RPacketDataCapability' attribute value.
	 * 
	 * @param attribute Attribute value.
	 */
	public void setPacketDataCapability(IssiRPacketDataCapability attribute) {
		addAttribute(attribute);
	}
	
	/**
	 * Retrieve the 'RRfssKnownCapability' attribute value.
	 * 
	 * @return Attribute value
	 */
	public IssiRRfssKnownCapability getRfssKnownCapability() {
		return (IssiRRfssKnownCapability) getAttribute("r-rfss-known");
	}
	
	/**
	 * Set the 'RRfssKnownCapability' attribute value.
	 * 
	 * @param attribute Attribute value.
	 */
	public void setRfssKnownCapability(IssiRRfssKnownCapability attribute) {
		addAttribute(attribute);
	}
	
	/**
	 * Retrieve the 'RSdCallAlertCapability' attribute value.
	 * 
	 * @return Attribute value
	 */
	public IssiRSdCallAlertCapability getSdCallAlertCapability() {
		// The short-data capabilities all share the "r-sd-" prefix. Each suffix must stay unique,
		// because two types under one field would break one getter's cast.
		return (IssiRSdCallAlertCapability) getAttribute("r-sd-calert");
	}
	
	/**
	 * Set the 'RSdCallAlertCapability' attribute value.
	 * 
	 * @param attribute Attribute value.
	 */
	public void setSdCallAlertCapability(IssiRSdCallAlertCapability attribute) {
		addAttribute(attribute);
	}
	
	/**
	 * Retrieve the 'RSdEmergencyAlarmCancelCapability' attribute value.
	 * 
	 * @return Attribute value
	 */
	public IssiRSdEmergencyAlarmCancelCapability getSdEmergencyAlarmCancelCapability() {
		// "r-sd-ealarmc" differs from "r-sd-ealarm" only by its trailing c. Dropping the letter
		// would read the alarm attribute and fail the cast to the cancel type.
		return (IssiRSdEmergencyAlarmCancelCapability) getAttribute("r-sd-ealarmc");
	}
	
	/**
	 * Set the 'RSdEmergencyAlarmCancelCapability' attribute.
	 * 
	 * @param attribute Attribute value.
	 */
	public void setSdEmergencyAlarmCancelCapability(
			IssiRSdEmergencyAlarmCancelCapability attribute) {
		addAttribute(attribute);
	}
	
	/**
	 * Retrieve the 'RSdEmergencyAlarmCapability' attribute value.
	 * 
	 * @return Attribute value
	 */
	public IssiRSdEmergencyAlarmCapability getSdEmergencyAlarmCapability() {
		return (IssiRSdEmergencyAlarmCapability) getAttribute("r-sd-ealarm");
	}
	
	/**
	 * Set the 'RSdEmergencyAlarmCapability' attribute value.
	 * 
	 * @param attribute Attribute value.
	 */
	public void setSdEmergencyAlarmCapability(IssiRSdEmergencyAlarmCapability attribute) {
		addAttribute(attribute);
	}
	
	/**
	 * Retrieve the 'RSdGroupEmergencyCancelCapability' attribute value.
	 * 
	 * @return Attribute value
	 */
	public IssiRSdGroupEmergencyCancelCapability getSdGroupEmergencyCancelCapability() {
		return (IssiRSdGroupEmergencyCancelCapability)
			     getAttribute("r-sd-egroupc");
	}
	
	/**
	 * Set the 'RSdGroupEmergencyCancelCapability' attribute value.
	 * 
	 * @param attribute Attribute value.
	 */
	public void setSdGroupEmergencyCancelCapability(IssiRSdGroupEmergencyCancelCapability attribute) {
		addAttribute(attribute);
	}
	
	/**
	 * Retrieve the 'RSdRadioCheckCapability' attribute value.
	 * 
	 * @return Attribute value
	 */
	public IssiRSdRadioCheckCapability getSdRadioCheckCapability() {
		return (IssiRSdRadioCheckCapability) getAttribute("r-sd-rcheck");
	}
	
	/**
	 * Set the 'RSdRadioCheckCapability' attribute value.
	 * 
	 * @param attribute Attribute value.
	 */
	public void setSdRadioCheckCapability(IssiRSdRadioCheckCapability attribute) {
		addAttribute(attribute);
	}
	
	/**
	 * Retrieve the 'RSdRadioDetachCapability' attribute value.
	 * 
	 * @return Attribute value
	 */
	public IssiRSdRadioDetachCapability getSdRadioDetachCapabilit() {
		// The getter and setter names end in "Capabilit"; callers must use them exactly as
		// spelled.
		return (IssiRSdRadioDetachCapability) getAttribute("r-sd-rdetach");
	}
	
	/**
	 * Set the 'RSdRadioDetachCapability' attribute value.
	 * 
	 * @param attribute Attribute value.
	 */
	public void setSdRadioDetachCapabilit(IssiRSdRadioDetachCapability attribute) {
		addAttribute(attribute);
	}
	
	/**
	 * Retrieve the 'RSdRadioInhibitCapability' attribute value.
	 * 
	 * @return Attribute value
	 */
	public IssiRSdRadioInhibitCapability getSdRadioInhibitCapability() {
		// "r-sd-rinhibit" and "r-sd-runinhibit" hold opposite capabilities and differ only by
		// "un".
		return (IssiRSdRadioInhibitCapability) getAttribute("r-sd-rinhibit");
	}
	
	/**
	 * Set the 'RSdRadioInhibitCapability' attribute value.
	 * 
	 * @param attribute Attribute value.
	 */
	public void setSdRadioInhibitCapability(IssiRSdRadioInhibitCapability attribute) {
		addAttribute(attribute);
	}
	
	/**
	 * Retrieve the 'RSdRadioUninhibitCapability' attribute value.
	 * 
	 * @return Attribute value
	 */
	public IssiRSdRadioUninhibitCapability getSdRadioUninhibitCapability() {
		return (IssiRSdRadioUninhibitCapability)
			     getAttribute("r-sd-runinhibit");
	}
	
	/**
	 * Set the 'RSdRadioUninhibitCapability' attribute value.
	 * 
	 * @param attribute Attribute value.
	 */
	public void setSdRadioUninhibitCapability(IssiRSdRadioUninhibitCapability attribute) {
		addAttribute(attribute);
	}
	
	/**
	 * Retrieve the 'RSdRadioUnitMonitorCapability' attribute value.
	 * 
	 * @return Attribute value
	 */
	public IssiRSdRadioUnitMonitorCapability getSdRadioUnitMonitorCapability() {
		// "r-sd-rum" is a prefix of "r-sd-rume", the enhanced variant. The two are distinct fields
		// with distinct types.
		return (IssiRSdRadioUnitMonitorCapability) getAttribute("r-sd-rum");
	}
	
	/**
	 * Set the 'RSdRadioUnitMonitorCapability' attribute value.
	 * 
	 * @param attribute Attribute value.
	 */
	public void setSdRadioUnitMonitorCapability(IssiRSdRadioUnitMonitorCapability attribute) {
		addAttribute(attribute);
	}
	
	/**
	 * Retrieve the 'RSdRadioUnitMonitorEnhancedCapability' attribute value.
	 * 
	 * @return Attribute value
	 */
	public IssiRSdRadioUnitMonitorEnhancedCapability getSdRadioUnitMonitorEnhancedCapability() {
		return (IssiRSdRadioUnitMonitorEnhancedCapability)
			     getAttribute("r-sd-rume");
	}
	
	/**
	 * Set the 'RSdRadioUnitMonitorEnhancedCapability' attribute value.
	 * 
	 * @param attribute Attribute value.
	 */
	public void setSdRadioUnitMonitorEnhancedCapability(IssiRSdRadioUnitMonitorEnhancedCapability attribute) {
		addAttribute(attribute);
	}
	
	/**
	 * Retrieve the 'RSdShortMessageCapability' attribute value.
	 * 
	 * @return Attribute value
	 */
	public IssiRSdShortMessageCapability getSdShortMessageCapability() {
		return (IssiRSdShortMessageCapability) getAttribute("r-sd-smsg");
	}
	
	/**
	 * Set the 'RSdShortMessageCapability' attribute value.
	 * 
	 * @param attribute Attribute value.
	 */
	public void setSdShortMessageCapability(IssiRSdShortMessageCapability attribute) {
		addAttribute(attribute);
	}
	
	/**
	 * Retrieve the 'RSdStatusQueryCapability' attribute value.
	 * 
	 * @return Attribute value
	 */
	public IssiRSdStatusQueryCapability getSdStatusQueryCapability() {
		return (IssiRSdStatusQueryCapability) getAttribute("r-sd-squery");
	}
	
	/**
	 * Set the 'RSdStatusQueryCapability' attribute value.
	 * 
	 * @param attribute Attribute value.
	 */
	public void setSdStatusQueryCapability(IssiRSdStatusQueryCapability attribute) {
		addAttribute(attribute);
	}
	
	/**
	 * Retrieve the 'RSdStatusUpdateCapability' attribute value.
	 * 
	 * @return Attribute value
	 */
	public IssiRSdStatusUpdateCapability getSdStatusUpdateCapability() {
		return (IssiRSdStatusUpdateCapability) getAttribute("r-sd-supdate");
	}
	
	/**
	 * Set the 'RSdStatusUpdateCapability' attribute value.
	 * 
	 * @param attribute Attribute value.
	 */
	public void setSdStatusUpdateCapability(IssiRSdStatusUpdateCapability attribute) {
		addAttribute(attribute);
	}
	
	/**
	 * Retrieve the 'RUnitRoamingCapability' attribute value.
	 * 
	 * @return Attribute value
	 */
	public IssiRUnitRoamingCapability getUnitRoamingCapability() {
		return (IssiRUnitRoamingCapability) getAttribute("r-roam-unit");
	}
	
	/**
	 * Set the 'RUnitRoamingCapability' attribute value.
	 * 
	 * @param attribute Attribute value.
	 */
	public void setUnitRoamingCapability(IssiRUnitRoamingCapability attribute) {
		addAttribute(attribute);
	}
	
	/**
	 * Retrieve the 'RVocoderModeCapability' attribute value.
	 * 
	 * @return Attribute value
	 */
	public IssiRVocoderModeCapability getVocoderModeCapability() {
		// Every fixed field in this class starts with "r-", which keeps them apart from the "u-"
		// fields of the user profile when both wrap one body.
		return (IssiRVocoderModeCapability) getAttribute("r-vmodecap");
	}
	
	/**
	 * Set the 'RVocoderModeCapability' attribute value.
	 * 
	 * @param attribute Attribute value.
	 */
	public void setVocoderModeCapability(IssiRVocoderModeCapability attribute) {
		addAttribute(attribute);
	}
}
