/*
 * Converts a decryption instruction block to and from bytes: one flag byte, where 0x40 marks a
 * message indicator as present, followed by a message indicator block. That inner block holds the
 * algorithm ID, key ID and indicator, and this class delegates all of those accessors to it.
 */
package com.dorlatro.protocol.otar.kmm;

public class OtarDecryptionInstructionBlock
{
    private static final int PACKET_LEN = 4;
    
    private OtarMessageIndicatorBlock miBlock;
    
    public OtarDecryptionInstructionBlock(byte[] rawBytes, int offset) throws OtarKmmException
    {
        if(rawBytes.length - offset < PACKET_LEN)
        {
            throw(new OtarKmmException("Not enough bytes in buffer - is it an OTAR Decryption Instruction block?"));
        }
        
        int     byteIdx   = offset;
        // Only bit 0x40 is tested, and the result tells the inner block whether to read an
        // indicator.
        boolean miPresent = (rawBytes[byteIdx] & 0x40) == 0x40;
        
        byteIdx++;
        
        miBlock = new OtarMessageIndicatorBlock(rawBytes, byteIdx, miPresent);
    }
    
    public OtarDecryptionInstructionBlock()
    {
        miBlock = new OtarMessageIndicatorBlock();
    }
    
    public int size()
    {
        // One flag byte plus the inner block's own size.
        return(1 + miBlock.size());
    }
    
    public byte[] asBytes() throws OtarKmmException
    {
        byte[] bb = new byte[size()];
        
        int byteIdx = 0;
        
        // The flag is derived from the stored indicator's length, so an empty indicator writes
        // 0x00.
        bb[byteIdx] = (miBlock.getMi().length > 0) ? (byte)0x40 : 0x00;
        
        byteIdx++;
        
        byte[] mibb = miBlock.asBytes();
        
        System.arraycopy(mibb, 0, bb, byteIdx, mibb.length);
        
        return(bb);
    }
    
    public OtarAlgorithmId getAlgId()
    {
        return miBlock.getAlgId();
    }

    public void setAlgId(OtarAlgorithmId algId)
    {
        miBlock.setAlgId(algId);
    }

    public int getKeyId()
    {
        return miBlock.getKeyId();
    }

    public void setKeyId(int keyId)
    {
        miBlock.setKeyId(keyId);
    }

    public byte[] getMi()
    {
        return miBlock.getMi();
    }

    public void setMi(byte[] mi)
    {
        miBlock.setMi(mi);
    }
}
