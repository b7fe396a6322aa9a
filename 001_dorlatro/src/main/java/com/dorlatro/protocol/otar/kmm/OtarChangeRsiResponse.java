/*
 * Converts a Change-RSI response body to and from bytes: a one-byte count followed by that many
 * RSI status blocks, laid out back to back. Parsing moves through the buffer by each block's
 * size(), and asBytes writes the count followed by each block's bytes in the same order.
 */
package com.dorlatro.protocol.otar.kmm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class OtarChangeRsiResponse
{
    private static final int PACKET_LEN = 8;
    
    private OtarRsiStatusBlock[] rsiStatusBlocks;
    
    public OtarChangeRsiResponse(byte[] rawBytes) throws OtarKmmException
    {
        if(rawBytes.length < PACKET_LEN)
        {
            throw(new OtarKmmException("Not enough bytes in buffer - is it an OTAR RSI Change RSI response?"));
        }
        
        int byteIdx = 0;
        // An unsigned count of 0 to 255. A value of 0 yields an empty array.
        int ribCnt  = rawBytes[byteIdx++] & 0xff;
        
        rsiStatusBlocks = new OtarRsiStatusBlock[ribCnt];
        
        for(int idx = 0; idx < ribCnt; idx++)
        {
            // The offset advances by each block's reported size, so each block starts right where
            // the previous one ended.
            rsiStatusBlocks[idx] = new OtarRsiStatusBlock(rawBytes, byteIdx);
            
            byteIdx += rsiStatusBlocks[idx].size();
        }
    }
    
    public OtarChangeRsiResponse()
    {
        rsiStatusBlocks = new OtarRsiStatusBlock[1];
        
        for(int idx = 0; idx < rsiStatusBlocks.length; idx++)
        {
            rsiStatusBlocks[idx] = new OtarRsiStatusBlock();
        }
    }
    
    public byte[] asBytes() throws OtarKmmException
    {
        int byteCnt = PACKET_LEN;
        
        // Only a capacity hint, based on the first block's size. It throws when the array is
        // empty.
        byteCnt += (rsiStatusBlocks.length - 1) * rsiStatusBlocks[0].size();
        
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream(byteCnt);
        
        byteStream.write(rsiStatusBlocks.length & 0xff);
        
        for(int idx = 0; idx < rsiStatusBlocks.length; idx++)
        {
            try
            {
                // IOException is declared by OutputStream.write(byte[]) but is not thrown by the
                // in-memory stream.
                byteStream.write(rsiStatusBlocks[idx].asBytes());
            }
            catch(IOException e) { }
        }
        
        return (byteStream.toByteArray());
    }
    
    public OtarRsiStatusBlock[] getRsiStatusBlocks()
    {
        return(rsiStatusBlocks);
    }

    public void setRsiStatusBlocks(OtarRsiStatusBlock[] rsiStatusBlocks)
    {
        if(rsiStatusBlocks == null || rsiStatusBlocks.length < 1)
        {
            throw(new IllegalArgumentException("One RSI Status Block is mandatory"));
        }
        
        this.rsiStatusBlocks = rsiStatusBlocks;
    }
}
