/*
 * Converts a keyset changeover response body to and from bytes, with the same layout as the
 * command: one count byte, then that many keyset changeover blocks back to back. The parsing
 * constructor walks the buffer with an offset advanced by each block's size(). asBytes emits the
 * count followed by each block's serialised bytes.
 */
package com.dorlatro.protocol.otar.kmm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class OtarChangeoverResponse
{
    private static final int PACKET_LEN = 3;
    
    private OtarKeysetChangeoverBlock[] keysetChangeoverBlocks;
    
    public OtarChangeoverResponse(byte[] rawBytes) throws OtarKmmException
    {
        if(rawBytes.length < PACKET_LEN)
        {
            throw(new OtarKmmException("Not enough bytes in buffer - is it an OTAR Keyset Changeover response?"));
        }
        
        int byteIdx = 0;
        // An unsigned count from 0 to 255. A zero count gives an empty block array.
        int kcbCnt  = rawBytes[byteIdx++] & 0xff;
        
        keysetChangeoverBlocks = new OtarKeysetChangeoverBlock[kcbCnt];
        
        for(int idx = 0; idx < kcbCnt; idx++)
        {
            // Advancing by size() after each parse keeps the offset on the next block's first
            // byte.
            keysetChangeoverBlocks[idx] = new OtarKeysetChangeoverBlock(rawBytes, byteIdx);
            
            byteIdx += keysetChangeoverBlocks[idx].size();
        }
    }
    
    public OtarChangeoverResponse()
    {
        keysetChangeoverBlocks = new OtarKeysetChangeoverBlock[1];
        
        for(int idx = 0; idx < keysetChangeoverBlocks.length; idx++)
        {
            keysetChangeoverBlocks[idx] = new OtarKeysetChangeoverBlock();
        }
    }
    
    public byte[] asBytes() throws OtarKmmException
    {
        int byteCnt = PACKET_LEN;
        
        // Only an initial capacity taken from the first block's size. It fails on an empty array.
        byteCnt += (keysetChangeoverBlocks.length - 1) * keysetChangeoverBlocks[0].size();
        
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream(byteCnt);
        
        // & 0xff keeps the low byte, so the count wraps above 255 blocks.
        byteStream.write(keysetChangeoverBlocks.length & 0xff);
        
        for(int idx = 0; idx < keysetChangeoverBlocks.length; idx++)
        {
            try
            {
                // The empty catch satisfies the IOException declared by
                // OutputStream.write(byte[]). The in-memory stream does not throw it.
                byteStream.write(keysetChangeoverBlocks[idx].asBytes());
            }
            catch(IOException e) { }
        }
        
        return (byteStream.toByteArray());
    }
    
    public OtarKeysetChangeoverBlock[] getKeysetChangeoverBlocks()
    {
        return(keysetChangeoverBlocks);
    }

    public void setKeysetChangeoverBlocks(OtarKeysetChangeoverBlock[] keysetChangeoverBlocks)
    {
        if(keysetChangeoverBlocks == null || keysetChangeoverBlocks.length < 1)
        {
            throw(new IllegalArgumentException("One Keyset Changeover Block is mandatory"));
        }
        
        this.keysetChangeoverBlocks = keysetChangeoverBlocks;
    }    
}
