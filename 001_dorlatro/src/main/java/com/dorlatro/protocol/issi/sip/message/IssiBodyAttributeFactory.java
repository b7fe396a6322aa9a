/*
 * Turns a body attribute's field name and text value into a typed IssiBodyAttribute object. A
 * static table maps lowercase field names to attribute classes and is filled once, when the class
 * loads. createAttribute first sends fields that start with g-m, u-m or r-m to the
 * manufacturer-specific classes. For any other field it lowercases the name, looks it up in the
 * table and calls the found class's one-String constructor by reflection, passing the value. An
 * unknown field gives null rather than an exception, while bad arguments and reflection failures
 * throw; since the table is only read after the static block has run, callers need no set-up step.
 */
package com.dorlatro.protocol.issi.sip.message;

import com.dorlatro.protocol.issi.body.IssiBodyAttribute;
import com.dorlatro.protocol.issi.body.call.IssiCConsoleTransmitPriority;
import com.dorlatro.protocol.issi.body.call.IssiCDuplexMode;
import com.dorlatro.protocol.issi.body.call.IssiCGroupCallType;
import com.dorlatro.protocol.issi.body.call.IssiCIncallRoaming;
import com.dorlatro.protocol.issi.body.call.IssiCInitialTrasmitter;
import com.dorlatro.protocol.issi.body.call.IssiCPreference;
import com.dorlatro.protocol.issi.body.call.IssiCProtected;
import com.dorlatro.protocol.issi.body.call.IssiCRfResourceAvailability;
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
import com.dorlatro.protocol.issi.body.register.IssiRConfirmRegister;
import com.dorlatro.protocol.issi.body.register.IssiREmergencyModeRegister;
import com.dorlatro.protocol.issi.body.register.IssiRForceRegister;
import com.dorlatro.protocol.issi.body.register.IssiRSuAuthentication;
import com.dorlatro.protocol.issi.body.register.IssiRSuPressence;
import com.dorlatro.protocol.issi.body.register.IssiRSuRoaming;
import com.dorlatro.protocol.issi.body.register.IssiRSupportedVocoderMode;
import com.dorlatro.protocol.issi.body.register.IssiSncChange;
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

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Hashtable;

/**
 * Package-private, so only code in the same package can call createAttribute. The class holds no
 * instance state, because both of its members are static.
 */
class IssiBodyAttributeFactory
{
  /**
   * Lookup table from lowercase field name to attribute class. Several keys can share one class.
   * The same short key under different prefixes leads to different classes: g-as gives group
   * access permission, u-as gives user access permission and r-as gives adjacent site. Hashtable
   * rejects null keys, which createAttribute avoids by checking the field first.
   */
  private static Hashtable<String, Class<? extends IssiBodyAttribute>> attributeClasses = new Hashtable<String, Class<? extends IssiBodyAttribute>>();
  /**
   * Runs once when the class is initialised, before any call to createAttribute can read the
   * table. Every key goes through toLowerCase so that it matches the lowercased field used in the
   * lookup; g-ccsetupT, for instance, is stored as g-ccsetupt.
   */
  static
  {
    // Group attributes, under the g- prefix. Entries mostly come in pairs, a long name followed by
    // a short one for the same class, so g-alias and g-als both build an IssiGAlias. No key here
    // starts with g-m, so the manufacturer-specific check in createAttribute hides none of them.
    attributeClasses.put("g-alias".toLowerCase(), IssiGAlias.class);
    attributeClasses.put("g-als".toLowerCase(), IssiGAlias.class);
    attributeClasses.put("g-access".toLowerCase(), IssiGAccessPermission.class);
    attributeClasses.put("g-as".toLowerCase(), IssiGAccessPermission.class);
    attributeClasses.put("g-agroup".toLowerCase(), IssiGAnnouncementGroup.class);
    attributeClasses.put("g-ag".toLowerCase(), IssiGAnnouncementGroup.class);
    attributeClasses.put("g-ccsetupT".toLowerCase(), IssiGConfirmedCallSetupTime.class);
    attributeClasses.put("g-c".toLowerCase(), IssiGConfirmedCallSetupTime.class);
    attributeClasses.put("g-ecap".toLowerCase(), IssiGEmergencyCapable.class);
    attributeClasses.put("g-ec".toLowerCase(), IssiGEmergencyCapable.class);
    attributeClasses.put("g-eprempt".toLowerCase(), IssiGEmergencyPreemption.class);
    attributeClasses.put("g-ep".toLowerCase(), IssiGEmergencyPreemption.class);
    attributeClasses.put("g-ic".toLowerCase(), IssiGInterconnectFlag.class);
    attributeClasses.put("g-ic".toLowerCase(), IssiGInterconnectFlag.class);
    attributeClasses.put("g-icsecstart".toLowerCase(), IssiGInterconnectSecurity.class);
    attributeClasses.put("g-ics".toLowerCase(), IssiGInterconnectSecurity.class);
    attributeClasses.put("g-intmode".toLowerCase(), IssiGInterruptMode.class);
    attributeClasses.put("g-in".toLowerCase(), IssiGInterruptMode.class);
    attributeClasses.put("g-pri".toLowerCase(), IssiGPriority.class);
    attributeClasses.put("g-p".toLowerCase(), IssiGPriority.class);
    attributeClasses.put("g-rfhangt".toLowerCase(), IssiGRfHangTime.class);
    attributeClasses.put("g-h".toLowerCase(), IssiGRfHangTime.class);
    attributeClasses.put("g-sec".toLowerCase(), IssiGSecurityLevel.class);
    attributeClasses.put("g-s".toLowerCase(), IssiGSecurityLevel.class);
    // User attributes, under the u- prefix, again as pairs of long and short names. Short names
    // may repeat ones used in other families, such as u-prf here and c-prf for call preference,
    // and the differing prefix keeps the keys distinct. No key here starts with u-m.
    attributeClasses.put("u-alias".toLowerCase(), IssiUAlias.class);
    attributeClasses.put("u-als".toLowerCase(), IssiUAlias.class);
    attributeClasses.put("u-access".toLowerCase(), IssiUAccessPermission.class);
    attributeClasses.put("u-as".toLowerCase(), IssiUAccessPermission.class);
    attributeClasses.put("u-authparm".toLowerCase(), IssiUAuthenticationParameters.class);
    attributeClasses.put("u-apa".toLowerCase(), IssiUAuthenticationParameters.class);
    attributeClasses.put("u-authpol".toLowerCase(), IssiUAuthenticationPolicy.class);
    attributeClasses.put("u-apo".toLowerCase(), IssiUAuthenticationPolicy.class);
    attributeClasses.put("u-authtype".toLowerCase(), IssiUAuthenticationType.class);
    attributeClasses.put("u-at".toLowerCase(), IssiUAuthenticationType.class);
    attributeClasses.put("u-availcheck".toLowerCase(), IssiUAvailabilityCheck.class);
    attributeClasses.put("u-ac".toLowerCase(), IssiUAvailabilityCheck.class);
    attributeClasses.put("u-prefsetup".toLowerCase(), IssiUCallSetupPreference.class);
    attributeClasses.put("u-prf".toLowerCase(), IssiUCallSetupPreference.class);
    attributeClasses.put("u-dup".toLowerCase(), IssiUDuplexity.class);
    attributeClasses.put("u-d".toLowerCase(), IssiUDuplexity.class);
    attributeClasses.put("u-gcall".toLowerCase(), IssiUGroupCallPermission.class);
    attributeClasses.put("u-g".toLowerCase(), IssiUGroupCallPermission.class);
    attributeClasses.put("u-icpri".toLowerCase(), IssiUInterconnectCallPriority.class);
    attributeClasses.put("u-icp".toLowerCase(), IssiUInterconnectCallPriority.class);
    attributeClasses.put("u-iccall".toLowerCase(), IssiUInterconnectPermission.class);
    attributeClasses.put("u-icc".toLowerCase(), IssiUInterconnectPermission.class);
    attributeClasses.put("u-icsec".toLowerCase(), IssiUInterconnectSecurity.class);
    attributeClasses.put("u-ics".toLowerCase(), IssiUInterconnectSecurity.class);
    attributeClasses.put("u-packetdata".toLowerCase(), IssiUPacketDataCapable.class);
    attributeClasses.put("u-pd".toLowerCase(), IssiUPacketDataCapable.class);
    attributeClasses.put("u-radioinhib".toLowerCase(), IssiURadioInhibit.class);
    attributeClasses.put("u-rdinh".toLowerCase(), IssiURadioInhibit.class);
    attributeClasses.put("u-sec".toLowerCase(), IssiUSecureCapable.class);
    attributeClasses.put("u-s".toLowerCase(), IssiUSecureCapable.class);
    attributeClasses.put("u-ucall".toLowerCase(), IssiUUnitToUnitCallPermission.class);
    attributeClasses.put("u-uc".toLowerCase(), IssiUUnitToUnitCallPermission.class);
    attributeClasses.put("u-upri".toLowerCase(), IssiUUnitToUnitCallPriority.class);
    attributeClasses.put("u-p".toLowerCase(), IssiUUnitToUnitCallPriority.class);
    // RFSS capability attributes, under the r- prefix. The sd- group of service capabilities adds
    // a second hyphenated part, as in r-sd-calert and its short form r-sd-ca. No r- key in the
    // table starts with r-m, so the manufacturer-specific branch never shadows one of them.
    attributeClasses.put("r-adjsite".toLowerCase(), IssiRAdjecentSite.class);
    attributeClasses.put("r-as".toLowerCase(), IssiRAdjecentSite.class);
    attributeClasses.put("r-gcall-cconf".toLowerCase(), IssiRClearConfirmedGroupCallCapability.class);
    attributeClasses.put("r-ccg".toLowerCase(), IssiRClearConfirmedGroupCallCapability.class);
    attributeClasses.put("r-gcall-clear".toLowerCase(), IssiRClearGroupCallCapability.class);
    attributeClasses.put("r-gc".toLowerCase(), IssiRClearGroupCallCapability.class);
    attributeClasses.put("r-gcall-clear".toLowerCase(), IssiRClearGroupCallCapability.class);
    attributeClasses.put("r-gc".toLowerCase(), IssiRClearGroupCallCapability.class);
    attributeClasses.put("r-ucall-clear".toLowerCase(), IssiRClearUserToUserCallCapability.class);
    attributeClasses.put("r-uc".toLowerCase(), IssiRClearUserToUserCallCapability.class);
    attributeClasses.put("r-gcall-econf".toLowerCase(), IssiREncryptedConfirmedGroupCallCapability.class);
    attributeClasses.put("r-ecg".toLowerCase(), IssiREncryptedConfirmedGroupCallCapability.class);
    attributeClasses.put("r-gcall-sec".toLowerCase(), IssiREncryptedGroupCallCapability.class);
    attributeClasses.put("r-gs".toLowerCase(), IssiREncryptedGroupCallCapability.class);
    attributeClasses.put("r-ucall-sec".toLowerCase(), IssiREncryptedUserToUserCallCapability.class);
    attributeClasses.put("r-us".toLowerCase(), IssiREncryptedUserToUserCallCapability.class);
    attributeClasses.put("r-roam-grp".toLowerCase(), IssiRGroupRoamingCapability.class);
    attributeClasses.put("r-rg".toLowerCase(), IssiRGroupRoamingCapability.class);
    attributeClasses.put("r-pdata".toLowerCase(), IssiRPacketDataCapability.class);
    attributeClasses.put("r-pd".toLowerCase(), IssiRPacketDataCapability.class);
    attributeClasses.put("r-rfss-known".toLowerCase(), IssiRRfssKnownCapability.class);
    attributeClasses.put("r-rk".toLowerCase(), IssiRRfssKnownCapability.class);
    attributeClasses.put("r-sd-calert".toLowerCase(), IssiRSdCallAlertCapability.class);
    attributeClasses.put("r-sd-ca".toLowerCase(), IssiRSdCallAlertCapability.class);
    attributeClasses.put("r-sd-ealarmc".toLowerCase(), IssiRSdEmergencyAlarmCancelCapability.class);
    attributeClasses.put("r-sd-ec".toLowerCase(), IssiRSdEmergencyAlarmCancelCapability.class);
    attributeClasses.put("r-sd-ealarm".toLowerCase(), IssiRSdEmergencyAlarmCapability.class);
    attributeClasses.put("r-sd-ea".toLowerCase(), IssiRSdEmergencyAlarmCapability.class);
    attributeClasses.put("r-sd-egroupc".toLowerCase(), IssiRSdGroupEmergencyCancelCapability.class);
    attributeClasses.put("r-sd-gc".toLowerCase(), IssiRSdGroupEmergencyCancelCapability.class);
    attributeClasses.put("r-sd-rcheck".toLowerCase(), IssiRSdRadioCheckCapability.class);
    attributeClasses.put("r-sd-rc".toLowerCase(), IssiRSdRadioCheckCapability.class);
    attributeClasses.put("r-sd-rdetach".toLowerCase(), IssiRSdRadioDetachCapability.class);
    attributeClasses.put("r-sd-rd".toLowerCase(), IssiRSdRadioDetachCapability.class);
    attributeClasses.put("r-sd-rinhibit".toLowerCase(), IssiRSdRadioInhibitCapability.class);
    attributeClasses.put("r-sd-ri".toLowerCase(), IssiRSdRadioInhibitCapability.class);
    attributeClasses.put("r-sd-runinhibit".toLowerCase(), IssiRSdRadioUninhibitCapability.class);
    attributeClasses.put("r-sd-ru".toLowerCase(), IssiRSdRadioUninhibitCapability.class);
    attributeClasses.put("r-sd-rum".toLowerCase(), IssiRSdRadioUnitMonitorCapability.class);
    attributeClasses.put("r-sd-rm".toLowerCase(), IssiRSdRadioUnitMonitorCapability.class);
    attributeClasses.put("r-sd-rume".toLowerCase(), IssiRSdRadioUnitMonitorEnhancedCapability.class);
    attributeClasses.put("r-sd-re".toLowerCase(), IssiRSdRadioUnitMonitorEnhancedCapability.class);
    attributeClasses.put("r-sd-smsg".toLowerCase(), IssiRSdShortMessageCapability.class);
    attributeClasses.put("r-sd-sm".toLowerCase(), IssiRSdShortMessageCapability.class);
    attributeClasses.put("r-sd-squery".toLowerCase(), IssiRSdStatusQueryCapability.class);
    attributeClasses.put("r-sd-sq".toLowerCase(), IssiRSdStatusQueryCapability.class);
    attributeClasses.put("r-sd-supdate".toLowerCase(), IssiRSdStatusUpdateCapability.class);
    attributeClasses.put("r-sd-su".toLowerCase(), IssiRSdStatusUpdateCapability.class);
    attributeClasses.put("r-roam-unit".toLowerCase(), IssiRUnitRoamingCapability.class);
    attributeClasses.put("r-ru".toLowerCase(), IssiRUnitRoamingCapability.class);
    attributeClasses.put("r-vmodecap".toLowerCase(), IssiRVocoderModeCapability.class);
    attributeClasses.put("r-vmc".toLowerCase(), IssiRVocoderModeCapability.class);
    // Registration attributes share the r- prefix with the capability entries above. Because put
    // replaces the class already stored under an equal key, their short forms have to differ from
    // those. The keys r-c, r-e, r-f, r-a, r-p and r-r each appear only once in the table.
    attributeClasses.put("r-confirm".toLowerCase(), IssiRConfirmRegister.class);
    attributeClasses.put("r-c".toLowerCase(), IssiRConfirmRegister.class);
    attributeClasses.put("r-emergency".toLowerCase(), IssiREmergencyModeRegister.class);
    attributeClasses.put("r-e".toLowerCase(), IssiREmergencyModeRegister.class);
    attributeClasses.put("r-force".toLowerCase(), IssiRForceRegister.class);
    attributeClasses.put("r-f".toLowerCase(), IssiRForceRegister.class);
    attributeClasses.put("r-authentication".toLowerCase(), IssiRSuAuthentication.class);
    attributeClasses.put("r-a".toLowerCase(), IssiRSuAuthentication.class);
    attributeClasses.put("r-presence".toLowerCase(), IssiRSuPressence.class);
    attributeClasses.put("r-p".toLowerCase(), IssiRSuPressence.class);
    attributeClasses.put("r-roaming".toLowerCase(), IssiRSuRoaming.class);
    attributeClasses.put("r-r".toLowerCase(), IssiRSuRoaming.class);
    // snc-change uses its own prefix rather than r-, so it is reached only through the table
    // lookup. The vocoder mode entries that follow return to the r- prefix.
    attributeClasses.put("snc-change".toLowerCase(), IssiSncChange.class);
    attributeClasses.put("snc-c".toLowerCase(), IssiSncChange.class);
    attributeClasses.put("r-vocodermode".toLowerCase(), IssiRSupportedVocoderMode.class);
    attributeClasses.put("r-vm".toLowerCase(), IssiRSupportedVocoderMode.class);
    // Call attributes, under the c- prefix. There is no manufacturer-specific branch for this
    // prefix, so any c- field not listed here makes createAttribute return null.
    attributeClasses.put("c-consoletransmitrequestpriority".toLowerCase(), IssiCConsoleTransmitPriority.class);
    attributeClasses.put("c-ctxrp".toLowerCase(), IssiCConsoleTransmitPriority.class);
    attributeClasses.put("c-duplex".toLowerCase(), IssiCDuplexMode.class);
    attributeClasses.put("c-d".toLowerCase(), IssiCDuplexMode.class);
    attributeClasses.put("c-groupcalltype".toLowerCase(), IssiCGroupCallType.class);
    attributeClasses.put("c-gct".toLowerCase(), IssiCGroupCallType.class);
    attributeClasses.put("c-incallroaming".toLowerCase(), IssiCIncallRoaming.class);
    attributeClasses.put("c-icr".toLowerCase(), IssiCIncallRoaming.class);
    attributeClasses.put("c-initrans".toLowerCase(), IssiCInitialTrasmitter.class);
    attributeClasses.put("c-i".toLowerCase(), IssiCInitialTrasmitter.class);
    attributeClasses.put("c-pref".toLowerCase(), IssiCPreference.class);
    attributeClasses.put("c-prf".toLowerCase(), IssiCPreference.class);
    attributeClasses.put("c-protected".toLowerCase(), IssiCProtected.class);
    attributeClasses.put("c-prot".toLowerCase(), IssiCProtected.class);
    attributeClasses.put("c-resavail".toLowerCase(), IssiCRfResourceAvailability.class);
    attributeClasses.put("c-r".toLowerCase(), IssiCRfResourceAvailability.class);
  }
  
  /**
   * Builds one attribute from a field name and its value. Example: the field U-AS with the value 1
   * passes both argument checks and skips the three prefix branches. It is lowercased to u-as,
   * which finds IssiUAccessPermission, and the method returns new IssiUAccessPermission("1"). A
   * field such as x-foo returns null, so callers must check the result.
   */
  public static IssiBodyAttribute createAttribute(String field, String value)
  {
    // Both argument checks run before the try block, so these IllegalArgumentExceptions reach the
    // caller directly instead of being wrapped like the exceptions caught further down.
    if (field == null || field.isEmpty()) throw new IllegalArgumentException("Specify field");
    // An empty value is rejected as well, so neither the manufacturer-specific constructors nor
    // the reflective ones are ever reached with an empty value.
    if (value == null || value.isEmpty()) throw new IllegalArgumentException("Specify value");
    
    // Manufacturer-specific attributes keep their full field name
    if (field.startsWith("g-m"))
    {
      // The whole field, prefix included, goes to the constructor along with the value. With the
      // field g-mvendor1 and the value 7, the attribute is built from exactly those two strings.
      IssiGManufacturerSpecific attribute = new IssiGManufacturerSpecific(field, value);
      return attribute;
    }
    
    // The three manufacturer prefixes differ in their first letter, so the order of these tests
    // does not change which branch a field takes.
    if (field.startsWith("u-m"))
    {
      IssiUManufacturerSpecific attribute = new IssiUManufacturerSpecific(field, value);
      return attribute;
    }
    
    // Last of the manufacturer-specific tests. Every other r- field, whether a capability or a
    // registration attribute, continues on to the table lookup.
    if (field.startsWith("r-m"))
    {
      IssiRManufacturerSpecific attribute = new IssiRManufacturerSpecific(field, value);
      return attribute;
    }
    
    // Lowercasing the field makes the lookup case-insensitive, because every key was lowercased
    // when it was stored.
    Class<? extends IssiBodyAttribute> clazz = attributeClasses.get(field.toLowerCase());
    // An unknown field is reported by returning null rather than by throwing.
    if (clazz == null) return null;
    
    try
    {
      // Every class reached here must declare a constructor that takes exactly one String.
      // getDeclaredConstructor also finds non-public constructors, but because setAccessible is
      // never called, a constructor the factory cannot access makes newInstance throw
      // IllegalAccessException.
      Constructor<? extends IssiBodyAttribute> cons = clazz.getDeclaredConstructor(new Class[] {String.class});
      // The cast to Object[] makes the String array serve as the varargs argument array itself, so
      // the value is passed as the single constructor argument.
      IssiBodyAttribute attribute = cons.newInstance((Object[]) new String[] {value});
      return attribute;
    }
    catch (NoSuchMethodException e)
    {
      // Thrown when the mapped class has no one-String constructor. Like the other catches, this
      // one rethrows an unchecked exception with the original as its cause, so createAttribute
      // declares no checked exceptions.
      throw new RuntimeException(e);
    }
    catch (InstantiationException e)
    {
      // Thrown by newInstance when the mapped class is abstract and cannot be instantiated.
      throw new RuntimeException(e);
    }
    catch (IllegalAccessException e)
    {
      // Thrown when the constructor is not accessible from this class.
      throw new RuntimeException(e);
    }
    catch (IllegalArgumentException e)
    {
      // Thrown by newInstance when the argument does not fit the constructor's parameter. It is
      // wrapped, unlike the IllegalArgumentExceptions raised by the argument checks at the top of
      // the method.
      throw new RuntimeException(e);
    }
    catch (InvocationTargetException e)
    {
      // Wraps any exception that the attribute's own constructor threw, for example while handling
      // the value. The caller sees a RuntimeException whose cause is the
      // InvocationTargetException, and that exception's own cause is the constructor's original
      // error.
      throw new RuntimeException(e);
    }
  }
  
}
