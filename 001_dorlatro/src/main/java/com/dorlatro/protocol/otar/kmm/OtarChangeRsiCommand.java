/*
 * Converts a Change-RSI command body to and from bytes: a one-byte count followed by that many RSI
 * instruction blocks. Each block parses itself at the current offset and reports its size, and
 * that size moves the offset on to the next block. asBytes writes the count and then each block's
 * own bytes in order.
 */
package com.dorlatro.protocol.otar.kmm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class OtarChangeRsiCommand
{
    private static final int PACKET_LEN = 9;
    
    private OtarRsiInstructionsBlock[] rsiInstructionBlocks;
    
    public OtarChangeRsiCommand(byte[] rawBytes) throws OtarKmmException
    {
        if(rawBytes.length < PACKET_LEN)
        {
            throw(new OtarKmmException("Not enough bytes in buffer - is it an OTAR Change RSI command?"));
        }
        
        int byteIdx = 0;
        // The count is unsigned, from 0 to 255. A count of 0 leaves the array empty.
        int ribCnt  = rawBytes[byteIdx++] & 0xff;
        
        rsiInstructionBlocks = new OtarRsiInstructionsBlock[ribCnt];
        
        for(int idx = 0; idx < ribCnt; idx++)
        {
            // Blocks are variable-positioned, so the offset must advance by each parsed block's
            // size() before the next one is read.
            rsiInstructionBlocks[idx] = new OtarRsiInstructionsBlock(rawBytes, byteIdx);
            
            byteIdx += rsiInstructionBlocks[idx].size();
        }
    }
    
    public OtarChangeRsiCommand()
    {
        rsiInstructionBlocks = new OtarRsiInstructionsBlock[1];
        
        for(int idx = 0; idx < rsiInstructionBlocks.length; idx++)
        {
            rsiInstructionBlocks[idx] = new OtarRsiInstructionsBlock();
        }
    }
    
    public byte[] asBytes() throws OtarKmmException
    {
        int byteCnt = PACKET_LEN;
        
        // Initial capacity assumes every block is the size of the first one. With an empty array,
        // which a count byte of 0 produces, the [0] access throws.
        byteCnt += (rsiInstructionBlocks.length - 1) * rsiInstructionBlocks[0].size();
        
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream(byteCnt);
        
        byteStream.write(rsiInstructionBlocks.length & 0xff);
        
        for(int idx = 0; idx < rsiInstructionBlocks.length; idx++)
        {
            try
            {
                // The catch is required because OutputStream.write(byte[]) declares IOException,
                // but an in-memory stream does not throw it.
                byteStream.write(rsiInstructionBlocks[idx].asBytes());
            }
            catch(IOException e) { }
        }
        
        return (byteStream.toByteArray());
    }
    
    public OtarRsiInstructionsBlock[] getRsiInstructionBlocks()
    {
        return(rsiInstructionBlocks);
    }

    public void setRsiInstructionBlocks(OtarRsiInstructionsBlock[] rsiInstructionBlocks)
    {
        if(rsiInstructionBlocks == null || rsiInstructionBlocks.length < 1)
        {
            throw(new IllegalArgumentException("One RSI Instruction Block is mandatory"));
        }
        
        this.rsiInstructionBlocks = rsiInstructionBlocks;
    }
}
