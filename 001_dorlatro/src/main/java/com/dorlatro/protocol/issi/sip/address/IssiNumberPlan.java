/*
 * Ties each number plan constant to a fixed string ID, which getId and toString both return.
 * getEnum turns such a string back into its constant by comparing it against each literal in turn.
 */
package com.dorlatro.protocol.issi.sip.address;

/**
 * An ISSI number plan.
 *
 */
public enum IssiNumberPlan
{
    TIA_P25_SU("TIA-P25-SU"),
    TIA_P25_SG("TIA-P25-SG"),
    TIA_P25_SD_SU("TIA-P25-SD-SU"),
    TIA_P25_SD_SG("TIA-P25-SD-SG"),
    TIA_P25_SD_SGFNE("TIA-P25-SD-SGFNE"),
    TIA_P25_SDMON_SU("TIA-P25-SDMON-SU"),
    TIA_P25_SDMON_SG("TIA-P25-SDMON-SG"),
    TIA_P25_SDMON_SGFNE("TIA-P25-SDMON-SGFNE"),
    TIA_P25_PD_SNC("TIA-P25-PD-SNC"),
    /**
     * The ID string of this constant omits the "PD" segment that its name carries, so getEnum
     * matches it on "TIA-P25-RFSS".
     */
    TIA_P25_PD_RFSS("TIA-P25-RFSS");

    private String id;

    /** Getter */
    public String getId() {
        return id;
    }
    
    @Override
    public String toString() {
        return id;
    }
    
    /**
     * Gets the enum for the given ID.
     * @param id    the ISSI number plan ID.
     * @return the enum or null if the ID is not recognized.
     */
    public static IssiNumberPlan getEnum(String id) {
        // Stays null unless a literal matches, so an unknown, differently cased, padded or null ID
        // yields null. Calling equals on the literal means a null argument throws nothing.
        IssiNumberPlan plan = null;
        
        if ("TIA-P25-SU".equals(id)) {
            plan = TIA_P25_SU;
        } else if ("TIA-P25-SG".equals(id)) { 
            plan = TIA_P25_SG;
        } else if ("TIA-P25-SD-SU".equals(id)) { 
            plan = TIA_P25_SD_SU;
        } else if ("TIA-P25-SD-SG".equals(id)) {
            plan = TIA_P25_SD_SG;
        } else if ("TIA-P25-SD-SGFNE".equals(id)) { 
            plan = TIA_P25_SD_SGFNE;
        } else if ("TIA-P25-SDMON-SU".equals(id)) {
            plan = TIA_P25_SDMON_SU;
        } else if ("TIA-P25-SDMON-SG".equals(id)) {
            plan = TIA_P25_SDMON_SG;
        } else if ("TIA-P25-SDMON-SGFNE".equals(id)) {
            plan = TIA_P25_SDMON_SGFNE;
        } else if ("TIA-P25-PD-SNC".equals(id)) {
            plan = TIA_P25_PD_SNC;
        } else if ("TIA-P25-RFSS".equals(id)) {
            plan = TIA_P25_PD_RFSS;
        }
        return plan;
    }
    
    /**
     * Enum constructors are implicitly private, so the ten constants above are the only instances.
     */
    IssiNumberPlan(String id) {
        this.id = id;
    }
}
