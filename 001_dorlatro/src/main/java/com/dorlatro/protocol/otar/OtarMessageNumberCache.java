/*
 * Keeps a 16-bit message number per RSI, used both to number outgoing KMMs and to check incoming
 * ones. getNext hands out numbers from a per-RSI counter, and setLast and setPeriod seed that
 * counter and the window size. validate accepts a received number only when it falls inside a
 * window of mnPeriod numbers that starts at the last accepted value, and on success it moves that
 * value forward. All state lives in mnMap. getMnData creates an entry on first use but validate
 * does not, so one of the other methods must touch an RSI before its KMMs can be validated.
 */
package com.dorlatro.protocol.otar;

import com.dorlatro.protocol.otar.kmm.OtarKmm;
import com.dorlatro.protocol.otar.kmm.OtarMessageId;
import com.dorlatro.protocol.otar.kmm.OtarRsi;

import java.util.Hashtable;
import java.util.Map;

public class OtarMessageNumberCache
{
    /**
     * Upper limit that setPeriod accepts for a window size.
     */
    private static final int MN_PERIOD_MAX = 16383;
    
    /**
     * Per-RSI state. mnReset makes the next getNext return mnLast unchanged instead of
     * incrementing it.
     */
    private class MnData
    {
        public int        mnLast   = 0;
        /**
         * Default window of 1680 numbers.
         */
        public int        mnPeriod = 7 * 240;
        public boolean    mnReset  = true;
    }
    
    /**
     * Creates and stores a fresh entry the first time an RSI is seen. Hashtable rejects null keys,
     * so a null rsi throws NullPointerException.
     */
    private MnData getMnData(OtarRsi rsi)
    {
        MnData mnData = mnMap.get(rsi);
        
        if(mnData == null)
        {
            mnData = new MnData();
            
            mnMap.put(rsi, mnData);
        }
        
        return(mnData);
    }
    
    private Map<OtarRsi, MnData> mnMap = new Hashtable<OtarRsi, MnData>();
    
    /**
     * Marks the entry for reset, so the number passed in here is exactly what the next getNext
     * returns.
     */
    public void setLast(OtarRsi rsi, int mnLast)
    {
        if(mnLast < 0 || mnLast > 65535)
        {
            throw(new IllegalArgumentException("Invalid Message Number, accepting: 0 to 65535"));
        }
        
        MnData mnData = getMnData(rsi);
        
        mnData.mnLast  = mnLast;
        mnData.mnReset = true;
    }
    
    public void setPeriod(OtarRsi rsi, int mnPeriod)
    {
        if(mnPeriod < 2 || mnPeriod > MN_PERIOD_MAX)
        {
            throw(new IllegalArgumentException("Invalid period, accepting: 2 to " + MN_PERIOD_MAX));
        }
        
        MnData mnData = getMnData(rsi);
        
        mnData.mnPeriod = mnPeriod;
    }
    
    public int getLast(OtarRsi rsi)
    {
        MnData mnData = getMnData(rsi);

        return(mnData.mnLast);
    }
    
    /**
     * Example: after setLast(rsi, 65535), the first call returns 65535 and the next call wraps the
     * counter to 0. A brand-new RSI returns 0 first.
     */
    public int getNext(OtarRsi rsi)
    {
        MnData mnData = getMnData(rsi);
        
        if(mnData.mnReset)
        {
            mnData.mnReset = false;
        }
        else
        {
            mnData.mnLast++;
    
            if(mnData.mnLast > 65535)
            {
                mnData.mnLast = 0;
            }
        }
        
        return(mnData.mnLast);
    }
    
    public boolean validate(OtarKmm kmm) throws OtarException
    {
        OtarRsi sourceRsi = kmm.getSourceRsi();
        // A plain lookup rather than getMnData, so an untracked source RSI is reported instead of
        // silently added.
        MnData  mnData    = mnMap.get(sourceRsi);
        
        if(mnData == null)
        {
            throw(new OtarException("Not tracking MN for RSI: " + sourceRsi.getRsi()));
        }
        
        int mnReceived = kmm.getMessageNum();
        
        // Accept Special MNs
        if(mnReceived == 0xffffffff)
        {
            OtarMessageId mid = kmm.getMessageId();
            
            return(mid == OtarMessageId.CAPABILITIES_CMD ||
                   mid == OtarMessageId.CAPABILITIES_RSP ||
                   mid == OtarMessageId.DELAYED_ACK      ||
                   mid == OtarMessageId.HELLO            ||
                   mid == OtarMessageId.NO_SERVICE);
        }
        
        if(kmm.getMac() == null || kmm.getMac().length <= 0)
        {
            throw(new OtarException("KMM has MN but no MAC"));
        }
        
        boolean isValid  = false;
        int     rc       = kmm.getResponseKind();
        // Exclusive upper end of the window. With mnLast 100 and period 1680 this gives 1780. With
        // mnLast 65000 it gives 66680 % 65535 = 1145, which is below mnLast and so takes the
        // wrapping branch.
        int     mnCompare = (mnData.mnLast + mnData.mnPeriod) % 65535;
        
        // For Unconfirmed Delivery or Delayed Response we need to look back
        if(rc == 0 || (rc == 2 && mnReceived != mnData.mnLast))
        {
            if(mnCompare < mnData.mnLast)
            {
                // Wrapping case - it's valid if it's in our end range or before the wrapped compare
                isValid = mnReceived > mnData.mnLast || mnReceived < mnCompare;
            }
            else if(mnCompare > mnData.mnLast)
            {
                isValid = mnReceived > mnData.mnLast && mnReceived < mnCompare;
            }
            // Compare == Last, never gonna be valid
        }
        else // Response or Confirmed
        {
            // mnLast itself is accepted here, so the first example accepts 100 to 1779 and the
            // wrap example accepts 65000 and up or anything below 1145. Any rc other than 0, 1 or
            // 2 leaves isValid false.
            if(rc == 1 || (rc == 2 && mnReceived == mnData.mnLast))
            {
                if(mnCompare < mnData.mnLast)
                {
                    // Wrapping case - it's valid if it's in our end range or before the wrapped compare
                    isValid = mnReceived >= mnData.mnLast || mnReceived < mnCompare;
                }
                else if(mnCompare > mnData.mnLast)
                {
                    // Non-wrapping case - it's valid if it's in our begin-through-end range
                    isValid = mnReceived >= mnData.mnLast && mnReceived < mnCompare;
                }
            }
        }
        
        if(isValid)
        {
            // Only accepted numbers advance the window. mnReset is left as it was.
            mnData.mnLast = mnReceived;
        }
        
        return(isValid);
    }
}
