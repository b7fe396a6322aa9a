package com.dorlatro.protocol.issi.sip.address;

import com.dorlatro.protocol.issi.IssiRfssId;
import com.dorlatro.protocol.issi.IssiSystemId;
import com.dorlatro.protocol.issi.IssiWcanId;

/**
 * An ISSI domain.
 *
 */
public class IssiDomainName
{
    /**
     * Suffix that marks a name as an ISSI domain. toString always ends with it, and it is the
     * whole name when no WCAN ID is set.
     */
    public static final String P25DR = "p25dr";
    
    private IssiWcanId wcanId;
    private IssiSystemId systemId;
    private IssiRfssId rfssId;

    public IssiDomainName() {
        this(null, null, null);  
    }
    
    public IssiDomainName(IssiWcanId wcanId, IssiSystemId systemId) {
        this(wcanId, systemId, null);
    }
    
    public IssiDomainName(IssiWcanId wcanId, IssiSystemId systemId, IssiRfssId rfssId) {
        this.wcanId = wcanId;
        this.systemId = systemId;
        this.rfssId = rfssId;
    }
    
    /**
     * Parses "[rfss.]system.wcan.p25dr", with each ID in hex. For example, "1.2a.bee.p25dr" gives
     * RFSS 0x1, system 0x2a and WCAN 0xbee. A name with no dot must be exactly "p25dr", and all
     * IDs then stay null.
     */
    public IssiDomainName(String domainName) {
        
        if (domainName == null || domainName.isEmpty()) {
            throw new IllegalArgumentException("Domian name not specified");
        }
        
        if (domainName.indexOf(P25DR) < 0) {
            throw new IllegalArgumentException("Not an ISSI domain");
        }
        
        if (domainName.indexOf(".") < 0) {
            // Surrounding whitespace is allowed only in this dotless form.
            if (!P25DR.equals(domainName.trim())) {
                throw new IllegalArgumentException("Not an ISSI domain name: "
                + domainName);
            }
        } else {
            // With fewer than three tokens, the WCAN slot lands on "p25dr" or runs past the array,
            // so the name is rejected.
            String[] domainTokens = domainName.split("\\.");
            int tokenIdx = 0;
            // The token count alone decides whether there is an RFSS ID: four or more tokens means
            // the first one is the RFSS ID.
            if (domainTokens.length >= 4) { // RFSS domain
                try {
                    rfssId = new IssiRfssId(Integer.parseInt(domainTokens[tokenIdx], 16));
                    tokenIdx++;
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Bad RFSS ID in ISSI domain name: "
                            + domainName, e);
                }
            }
            try {
                systemId = new IssiSystemId(Integer.parseInt(domainTokens[tokenIdx], 16));
                tokenIdx++;
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Bad system ID in ISSI domain name: "
                        + domainName, e);
            }
            try {
                wcanId = new IssiWcanId(Integer.parseInt(domainTokens[tokenIdx], 16));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Bad WCAN ID in ISSI domain name: "
                        + domainName, e);
            }
        }
    }

    /**
     * Returns true if the domain name is an RFSS domain.
     * @return  true if the domain name is an RFSS domain, false otherwise.
     */
    public boolean isRfssName() {
        return rfssId != null;
    }
    
    /**
     * Returns true if the domain name is a system domain.
     * @return true if the domain name is a system domain, false otherwise.
     */
    public boolean isSystemName() {
        // An RFSS name is never also a system name, even though it carries a system ID.
        return rfssId == null && systemId != null;
    }
    
    /**
     * Returns the RFSS domain name (e.g., "<rfss id>.<system id>.<wcan id>.").
     * Returns null if this is not an RFSS domain. 
     * @return  the RFSS domain name or null if this is not an RFSS domain.
     */
    public String getRfssName() {
        if (rfssId == null) {
            return null;
        }
        // The result has a trailing dot and no "p25dr" suffix, e.g. "1.2a.bee.". System and WCAN
        // IDs must be set whenever the RFSS ID is.
        StringBuffer sb = new StringBuffer();
        sb.append(rfssId.toHexString());
        sb.append(".");
        sb.append(systemId.toHexString());
        sb.append(".");
        sb.append(wcanId.toHexString());
        sb.append(".");
        return sb.toString();
    }

    /**
     * Returns the system domain name (e.g., "<system id>.<wcan id>.").
     * Returns null if this is not a system domain. 
     * @return  the system domain name or null if this is not a system domain.
     */
    public String getSystemName() {
        if (systemId == null) {
            return null;
        }
        // The result has the form "2a.bee.", with a trailing dot and no suffix. The WCAN ID must
        // be set whenever the system ID is.
        StringBuffer sb = new StringBuffer();
        sb.append(systemId.toHexString());
        sb.append(".");
        sb.append(wcanId.toHexString());
        sb.append(".");
        return sb.toString();
    }

    /**
     * @return the wcanId
     */
    public IssiWcanId getWcanId()
    {
        return wcanId;
    }

    /**
     * @return the systemId
     */
    public IssiSystemId getSystemId()
    {
        return systemId;
    }

    /**
     * @return the rfssId
     */
    public IssiRfssId getRfssId()
    {
        return rfssId;
    }

    /**
     * Returns the domain name (e.g., "<rfss id>.<system id>.<wcan id>.p25dr").
     * @return  the domain name or "p25dr" if no IDs are specified.
     */
    @Override
    public String toString() {
        // The WCAN ID alone decides this. A name with system or RFSS IDs but no WCAN ID still
        // prints as "p25dr".
        if (wcanId == null) {
            return P25DR;
        }
        StringBuffer sb = new StringBuffer();
        if (rfssId != null) {
            sb.append(rfssId.toHexString());
            sb.append(".");
        }
        sb.append(systemId.toHexString());
        sb.append(".");
        sb.append(wcanId.toHexString());
        sb.append(".");
        sb.append(P25DR);
        return sb.toString();
    }
}
