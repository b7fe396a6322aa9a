package com.dorlatro.protocol.issi.sip.address;

import com.dorlatro.protocol.issi.IssiSubscriberGroupId;
import com.dorlatro.protocol.issi.IssiSubscriberUnitId;

/**
 * ISSI radical name component of an URI. 
 *
 */
public class IssiRadicalName
{
    /**
     * The fixed radical names all start with "TIA-". The ID getters rely on that prefix to tell
     * them apart from hex IDs.
     */
    public static final String TIA_P25_Groupcall = "TIA-P25-Groupcall";
    
    public static final String TIA_P25_U2Uorig = "TIA-P25-U2Uorig";
    
    public static final String TIA_P25_U2Udest = "TIA-P25-U2Udest";
    
    public static final String TIA_P25_SDMsap = "TIA-P25-SDMsap";
    
    public static final String TIA_P25_RFSSCapability = "TIA-P25-RFSSCapability";
    
    private IssiSubscriberUnitId suid;
    private IssiSubscriberGroupId sgid;
    private String name;
    
    /**
     * Creates an ISSI radical name with the specified name string.
     * @param radicalName   the radical name string.
     */
    public IssiRadicalName(String radicalName) {
        
        if (radicalName == null || radicalName.isEmpty()) {
            throw new IllegalArgumentException("Radical name not specified");
        }
        name = radicalName;
    }
    
    /**
     * Creates an ISSI radical name from a SUID.
     * @param suid  the subscriber unit ID. 
     */
    public IssiRadicalName(IssiSubscriberUnitId suid) {
        if (suid == null) {
            throw new IllegalArgumentException("SUID not specified");
        }
        name = suid.toHexString();
        this.suid = suid;
    }

    /**
     * Creates an ISSI radical name from a SGID.
     * @param sgid  the subscriber group ID. 
     */
    public IssiRadicalName(IssiSubscriberGroupId sgid) {
        if (sgid == null) {
            throw new IllegalArgumentException("SGID not specified");
        }
        name = sgid.toHexString();
        this.sgid = sgid;
    }

    /**
     * Returns the SUID for the radical name. Returns null if the radical name is not a SUID. 
     * @return the SUID for the radical name or null if the radical name is not a SUID.
     */
    public IssiSubscriberUnitId getSubscriberUnitId() {
        // This result is cached in suid after the first successful parse. A failed parse is not
        // cached and is retried on each call.
        if (name.startsWith("TIA-")) {
            return null;
        }
        if (suid == null) {
            // A SUID name must be exactly 14 hex digits, which is 56 bits and fits in a long. Any
            // other length means the name is not a SUID.
            if (name.length() != 14) {
                return null;
            }
            try {
                suid = new IssiSubscriberUnitId(Long.parseLong(name, 16));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return suid;
    }

    /**
     * Returns the SGID for the radical name. Returns null if the radical name is not a SGID. 
     * @return the SGID for the radical name or null if the radical name is not a SGID.
     */
    public IssiSubscriberGroupId getSubscriberGroupId() {
        if (name.startsWith("TIA-")) {
            return null;
        }
        if (sgid == null) {
            // A SGID name must be exactly 12 hex digits. Because the lengths differ, a parsed name
            // is never both a SUID and a SGID.
            if (name.length() != 12) {
                return null;
            }
            try {
                // This result is cached in sgid. Names that fail to parse return null on every
                // call.
                sgid = new IssiSubscriberGroupId(Long.parseLong(name, 16));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return sgid;
    }
    
    /**
     * @return the name
     */
    public String getName()
    {
        return name;
    }

    /**
     * Returns the radical name
     * @return  the radical name.
     */
    @Override
    public String toString() {
        return name;
    }
}
