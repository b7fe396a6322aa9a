/*
 * Integer constants; L and M are k and n divided by eight, which gives 24 and 8.
 */
package com.dorlatro.protocol.otar;

class OtarTdesParameters
{
    public static final int k = 192;
    public static final int n = 64;
    public static final int r = 0;
    
    public static final int L = k / 8;
    public static final int M = n / 8;
}
