package com.dorlatro.protocol.issi.body;

import com.dorlatro.protocol.issi.body.user.IssiUAccessPermission;
import com.dorlatro.protocol.issi.body.user.IssiUAlias;
import com.dorlatro.protocol.issi.body.user.IssiUAuthenticationParameters;
import com.dorlatro.protocol.issi.body.user.IssiUAuthenticationPolicy;
import com.dorlatro.protocol.issi.body.user.IssiUAuthenticationType;
import com.dorlatro.protocol.issi.body.user.IssiUAvailabilityCheck;
import com.dorlatro.protocol.issi.body.user.IssiUCallSetupPreference;
import com.dorlatro.protocol.issi.body.user.IssiUDuplexity;
import com.dorlatro.protocol.issi.body.user.IssiUGroupCallPermission;
import com.dorlatro.protocol.issi.body.user.IssiUInterconnectCallPriority;
import com.dorlatro.protocol.issi.body.user.IssiUInterconnectPermission;
import com.dorlatro.protocol.issi.body.user.IssiUInterconnectSecurity;
import com.dorlatro.protocol.issi.body.user.IssiUManufacturerSpecific;
import com.dorlatro.protocol.issi.body.user.IssiUPacketDataCapable;
import com.dorlatro.protocol.issi.body.user.IssiURadioInhibit;
import com.dorlatro.protocol.issi.body.user.IssiUSecureCapable;
import com.dorlatro.protocol.issi.body.user.IssiUUnitToUnitCallPermission;
import com.dorlatro.protocol.issi.body.user.IssiUUnitToUnitCallPriority;

/**
 * The user service profile provides an access point to querying and laying out
 * the user attributes held in an issi body.
 */
public class IssiUserServiceProfile extends IssiServiceProfile {

	/**
	 * Construct an empty user service profile.
	 */
	public IssiUserServiceProfile() {
		// The no-argument form starts from a fresh, empty body, reachable afterwards through
		// getIssiBody.
		this(new IssiBody());
	}
	
	/**
	 * Construct an user service profile using an existing issi body instance.
	 * 
	 * @param issiBody
	 *            Issi body to use within the service profile.
	 */
	public IssiUserServiceProfile(IssiBody issiBody) {
		// The body is shared by reference. Because user fields start with "u-" and rfss fields
		// with "r-", an rfss profile can wrap the same body without their fixed fields colliding.
		super(issiBody);
	}
	
	/**
	 * Retrieve the 'UAlias' attribute value.
	 * 
	 * @return Attribute value
	 */
	public IssiUAlias getAllias() {
		// The cast assumes the body holds an IssiUAlias under "u-alias". A different type under
		// that field throws ClassCastException, and likewise for the typed getters below.
		return (IssiUAlias) getAttribute("u-alias");
	}
	
	/**
	 * Set the 'UAlias' attribute value.
	 * 
	 * @param attribute Attribute value.
	 */
	public void setAllias(IssiUAlias attribute) {
		// No field is passed, so the attribute's key is decided outside this method. The getter
		// only finds it if that key is "u-alias".
		addAttribute(attribute);
	}
	
	/**
	 * Retrieve the 'UAccessPermission' attribute value.
	 * 
	 * @return Attribute value
	 */
	public IssiUAccessPermission getAccessPermission() {
		return (IssiUAccessPermission) getAttribute("u-access");
	}
	
	/**
	 * Set the 'UAccessPermission' attribute value.
	 * 
	 * @param attribute Attribute value.
	 */
	public void setAccessPermission(IssiUAccessPermission attribute) {
		addAttribute(attribute);
	}
	
	/**
	 * Retrieve the 'UAuthenticationParameters' attribute value.
	 * 
	 * @return Attribute value
	 */
	public IssiUAuthenticationParameters getAuthenticationParameters() {
		// "u-authparm", "u-authpol" and "u-authtype" share one stem. Each must stay with its own
		// type, or the matching getter's cast fails.
		return (IssiUAuthenticationParameters) getAttribute("u-authparm");
	}
	
	/**
	 * Set the 'UAuthenticationParameters' attribute value.
	 * 
	 * @param attribute Attribute value.
	 */
	public void setAuthenticationParameters(
			IssiUAuthenticationParameters attribute) {
		addAttribute(attribute);
	}
	
	/**
	 * Retrieve the 'UAuthenticationPolicy' attribute.
	 * 
	 * @return Attribute value
	 */
	public IssiUAuthenticationPolicy getAuthenticationPolicy() {
		return (IssiUAuthenticationPolicy) getAttribute("u-authpol");
	}
	
	/**
	 * Set the 'UAuthenticationPolicy' attribute value.
	 * 
	 * @param attribute Attribute value.
	 */
	public void setAuthenticationPolicy(IssiUAuthenticationPolicy attribute) {
		addAttribute(attribute);
	}
	
	/**
	 * Retrieve the 'UAuthenticationType' attribute.
	 * 
	 * @return Attribute value
	 */
	public IssiUAuthenticationType getAuthenticationType() {
		return (IssiUAuthenticationType) getAttribute("u-authtype");
	}
	
	/**
	 * Set the 'UAuthenticationType' attribute value.
	 * 
	 * @param attribute Attribute value.
	 */
	public void setAuthenticationType(IssiUAuthenticationType attribute) {
		addAttribute(attribute);
	}
	
	/**
	 * Retrieve the 'UAvailabilityCheck' attribute.
	 * 
	 * @return Attribute value
	 */
	public IssiUAvailabilityCheck getAvailabilityCheck() {
		return (IssiUAvailabilityCheck) getAttribute("u-availcheck");
	}
	
	/**
	 * Set the 'UAvailabilityCheck' attribute value.
	 * 
	 * @param attribute Attribute value.
	 */
	public void setAvailabilityCheck(IssiUAvailabilityCheck attribute) {
		addAttribute(attribute);
	}
	
	/**
	 * Retrieve the 'UCallSetupPreference' attribute.
	 * 
	 * @return Attribute value
	 */
	public IssiUCallSetupPreference getCallSetupPreference() {
		return (IssiUCallSetupPreference) getAttribute("u-prefsetup");
	}
	
	/**
	 * Set the 'UCallSetupPreference' attribute value.
	 * 
	 * @param attribute Attribute value.
	 */
	public void setCallSetupPreference(IssiUCallSetupPreference attribute) {
		addAttribute(attribute);
	}
	
	/**
	 * Retrieve the 'UDuplexity' attribute value.
	 * 
	 * @return Attribute value
	 */
	public IssiUDuplexity getDuplexity() {
		return (IssiUDuplexity) getAttribute("u-dup");
	}
	
	/**
	 * Set the 'UDuplexity' attribute value.
	 * 
	 * @param attribute Attribute value.
	 */
	public void setDuplexity(IssiUDuplexity attribute) {
		addAttribute(attribute);
	}
	
	/**
	 * Retrieve the 'UGroupCallPermission' attribute value.
	 * 
	 * @return Attribute value
	 */
	public IssiUGroupCallPermission getGroupCallPermission() {
		// "u-gcall" is group call permission and "u-ucall" unit-to-unit permission. They differ by
		// one letter, so a typo silently reads the other attribute.
		return (IssiUGroupCallPermission) getAttribute("u-gcall");
	}
	
	/**
	 * Set the 'UGroupCallPermission' attribute value.
	 * 
	 * @param attribute Attribute value.
	 */
	public void setGroupCallPermission(IssiUGroupCallPermission attribute) {
		addAttribute(attribute);
	}
	
	/**
	 * Retrieve the 'UInterconnectCallPriority' attribute value.
	 * 
	 * @return Attribute value
	 */
	public IssiUInterconnectCallPriority getInterconnectCallPriority() {
		// The interconnect fields share the "u-ic" stem: "u-icpri" for priority, "u-iccall" for
		// permission and "u-icsec" for security.
		return (IssiUInterconnectCallPriority) getAttribute("u-icpri");
	}
	
	/**
	 * Set the 'UInterconnectCallPriority' attribute value.
	 * 
	 * @param attribute Attribute value.
	 */
	public void setInterconnectCallPriority(
			IssiUInterconnectCallPriority attribute) {
		addAttribute(attribute);
	}
	
	/**
	 * Retrieve the 'UInterconnectPermission' attribute value.
	 * 
	 * @return Attribute value
	 */
	public IssiUInterconnectPermission getInterconnectPermission() {
		return (IssiUInterconnectPermission) getAttribute("u-iccall");
	}
	
	/**
	 * Set the 'UInterconnectPermission' attribute value.
	 * 
	 * @param attribute Attribute value.
	 */
	public void setInterconnectPermission(IssiUInterconnectPermission attribute) {
		addAttribute(attribute);
	}
	
	/**
	 * Retrieve the 'UInterconnectSecurity' attribute value.
	 * 
	 * @return Attribute value
	 */
	public IssiUInterconnectSecurity getInterconnectSecurity() {
		return (IssiUInterconnectSecurity) getAttribute("u-icsec");
	}
	
	/**
	 * Set the 'UInterconnectSecurity' attribute value.
	 * 
	 * @param attribute Attribute value.
	 */
	public void setInterconnectSecurity(IssiUInterconnectSecurity attribute) {
		addAttribute(attribute);
	}
	
	/**
	 * Retrieve the manufacturer specific attribute stored under the given
	 * field name.
	 * 
	 * @param field
	 * 			Field name of the manufacturer specific attribute.
	 * @return Attribute value
	 */
	public IssiUManufacturerSpecific getManufacturerSpecific(String field) {
		// The caller names the field, so any key in the body can be read, even a fixed one such as
		// "u-alias". The stored attribute must still be an IssiUManufacturerSpecific or the cast
		// throws.
		return (IssiUManufacturerSpecific) getAttribute(field);
	}
	
	/**
	 * Set the 'UManufacturerSpecific' attribute value.
	 * 
	 * @param attribute Attribute value.
	 */
	public void setManufacturerSpecific(IssiUManufacturerSpecific attribute) {
		// No field is chosen here, so the caller needs the attribute's field name to read it back.
		addAttribute(attribute);
	}
	
	/**
	 * Retrieve the 'UPacketDataCapable' attribute value.
	 * 
	 * @return Attribute value
	 */
	public IssiUPacketDataCapable getPacketDataCapable() {
		return (IssiUPacketDataCapable) getAttribute("u-packetdata");
	}
	
	/**
	 * Set the 'UPacketDataCapable' attribute value.
	 * 
	 * @param attribute Attribute value.
	 */
	public void setPacketDataCapable(IssiUPacketDataCapable attribute) {
		addAttribute(attribute);
	}
	
	/**
	 * Retrieve the 'URadioInhibit' attribute value.
	 * 
	 * @return Attribute value
	 */
	public IssiURadioInhibit getRadioInhibit() {
		return (IssiURadioInhibit) getAttribute("u-radioinhib");
	}
	
	/**
	 * Set the 'URadioInhibit' attribute value.
	 * 
	 * @param attribute Attribute value.
	 */
	public void setRadioInhibit(IssiURadioInhibit attribute) {
		addAttribute(attribute);
	}

	/**
	 * Retrieve the 'USecureCapable' attribute value.
	 * 
	 * @return Attribute value
	 */
	public IssiUSecureCapable getSecureCapable() {
		// "u-sec" is the shortest user field and is not a prefix of any other fixed field here.
		return (IssiUSecureCapable) getAttribute("u-sec");
	}
	
	/**
	 * Set the 'USecureCapable' attribute value.
	 * 
	 * @param attribute Attribute value.
	 */
	public void setSecureCapable(IssiUSecureCapable attribute) {
		addAttribute(attribute);
	}
	
	/**
	 * Retrieve the 'UUnitToUnitCallPermission' attribute value.
	 * 
	 * @return Attribute value
	 */
	public IssiUUnitToUnitCallPermission getUnitToUnitCallPermission() {
		return (IssiUUnitToUnitCallPermission) getAttribute("u-ucall");
	}
	
	/**
	 * Set the 'UUnitToUnitCallPermission' attribute value.
	 * 
	 * @param attribute Attribute value.
	 */
	public void setUnitToUnitCallPermission(
			IssiUUnitToUnitCallPermission attribute) {
		addAttribute(attribute);
	}
	
	/**
	 * Retrieve the 'UUnitToUnitCallPriority' attribute value.
	 * 
	 * @return Attribute value
	 */
	public IssiUUnitToUnitCallPriority getUnitToUnitCallPriority() {
		// "u-upri" holds unit-to-unit priority, and "u-ucall" holds permission for the same kind
		// of call.
		return (IssiUUnitToUnitCallPriority) getAttribute("u-upri");
	}
	
	/**
	 * Set the 'UUnitToUnitCallPriority' attribute value.
	 * 
	 * @param attribute Attribute value.
	 */
	public void setUnitToUnitCallPriority(IssiUUnitToUnitCallPriority attribute) {
		addAttribute(attribute);
	}
}
