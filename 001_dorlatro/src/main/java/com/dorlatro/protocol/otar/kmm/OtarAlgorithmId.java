/*
 * Maps the algorithm IDs carried in KMMs to their one-byte codes 0x80, 0x81, 0x83 and 0x84, in
 * both directions.
 */
package com.dorlatro.protocol.otar.kmm;

public enum OtarAlgorithmId
{
    CLEAR(0x80),
    DES  (0x81),
    TDES (0x83),
    AES  (0x84);
    
    /**
     * Overloads the built-in valueOf(String) and matches on the wire code. Any other code,
     * including 0x82, throws IllegalArgumentException.
     */
    public static OtarAlgorithmId valueOf(int value)
    {
        OtarAlgorithmId e = null;
        
        if(value == 0x80)
        {
            e = CLEAR;
        }
        else if(value == 0x81)
        {
            e = DES;
        }
        else if(value == 0x83)
        {
            e = TDES;
        }
        else if(value == 0x84)
        {
            e = AES;
        }
        else
        {
            throw(new IllegalArgumentException("Invalid value: " + value));
        }
        
        return(e);
    }

    private final int value;
    
    private OtarAlgorithmId(int value)
    {
        this.value = value;
    }
    
    public int value()
    {
        return(value);
    }
}
