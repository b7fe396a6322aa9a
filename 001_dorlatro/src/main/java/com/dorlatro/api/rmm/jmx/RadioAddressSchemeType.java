package com.dorlatro.api.rmm.jmx;

/**
 * In conjunction with a "raw" address, this value sets out how the associated
 * CLI address tag is to be interpreted in a consistent way across the
 * platform.
 */
public enum RadioAddressSchemeType {

    /** raw address */
    RAW,
    
    /** mpt1327 address */
    MPT1327,
    
    /** mpt1343 address */
    MPT1343,
    
    /** ann address */
    ANN,
    
    /** dmr ID */
    DMR;
}
