/*
 * Converts a capabilities response body to and from bytes. The body holds three lists in a fixed
 * order: algorithm IDs, optional service IDs and message IDs, each preceded by a one-byte count.
 * The parsing constructor reads this layout, asBytes writes the same layout, and the no-argument
 * constructor fills in the smallest valid content.
 */
package com.dorlatro.protocol.otar.kmm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class OtarCapabilitiesResponse
{
    /**
     * Minimum body size: three count bytes plus the one algorithm ID and one message ID that the
     * setters require.
     */
    private static final int PACKET_LEN = 5;
    
    private OtarAlgorithmId[]         algIds;
    private OtarOptionalServiceId[]   svcIds;
    private OtarMessageId[]           msgIds;
    
    public OtarCapabilitiesResponse(byte[] rawBytes) throws OtarKmmException
    {
        if(rawBytes.length < PACKET_LEN)
        {
            throw(new OtarKmmException("Not enough bytes in buffer - is it an OTAR Capability Response body?"));
        }
        
        ByteArrayInputStream byteStream = new ByteArrayInputStream(rawBytes);
        
        byteStream.reset();
        
        // Masking turns the signed read into a count from 0 to 255. Each list is then sized and
        // filled from the bytes that follow it.
        int cnt = byteStream.read() & 0xff;

        algIds = new OtarAlgorithmId[cnt];
        
        for(int idx = 0; idx < cnt; idx++)
        {
            algIds[idx] = OtarAlgorithmId.valueOf(byteStream.read() & 0xff);
        }
        
        cnt = byteStream.read() & 0xff;

        svcIds = new OtarOptionalServiceId[cnt];
        
        for(int idx = 0; idx < cnt; idx++)
        {
            svcIds[idx] = OtarOptionalServiceId.valueOf(byteStream.read() & 0xff);
        }
        
        cnt = byteStream.read() & 0xff;

        msgIds = new OtarMessageId[cnt];
        
        for(int idx = 0; idx < cnt; idx++)
        {
            msgIds[idx] = OtarMessageId.valueOf(byteStream.read() & 0xff);
        }
    }
    
    /**
     * Default body of one CLEAR algorithm, no services and one HELLO message, which serialises to
     * the five-byte minimum.
     */
    public OtarCapabilitiesResponse()
    {
        algIds = new OtarAlgorithmId[1]; for(int idx = 0; idx < algIds.length; idx++) algIds[idx] = OtarAlgorithmId.CLEAR;
        svcIds = new OtarOptionalServiceId[0];
        msgIds = new OtarMessageId[1]; for(int idx = 0; idx < msgIds.length; idx++) msgIds[idx] = OtarMessageId.HELLO;
    }
    
    public byte[] asBytes() throws OtarKmmException
    {
        // Only an initial capacity: one byte per ID plus three count bytes.
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream(algIds.length + svcIds.length + msgIds.length + 3);
        
        // write(int) keeps only the low eight bits, so a list must hold at most 255 entries to
        // read back correctly.
        byteStream.write(algIds.length);
        
        for(int idx = 0; idx < algIds.length; idx++)
        {
            byteStream.write(algIds[idx].value() & 0xff);
        }
        
        byteStream.write(svcIds.length);
        
        for(int idx = 0; idx < svcIds.length; idx++)
        {
            byteStream.write(svcIds[idx].value() & 0xff);
        }
        
        byteStream.write(msgIds.length);
        
        for(int idx = 0; idx < msgIds.length; idx++)
        {
            byteStream.write(msgIds[idx].value() & 0xff);
        }
        
        return(byteStream.toByteArray());
    }
    
    /**
     * Returns the field itself, so changes to the returned array change this object.
     */
    public OtarAlgorithmId[] getAlgIds()
    {
        return algIds;
    }

    public void setAlgIds(OtarAlgorithmId[] algIds)
    {
        if(algIds == null || algIds.length < 1)
        {
            throw(new IllegalArgumentException("One Algorithm ID is mandatory"));
        }
        
        this.algIds = algIds;
    }

    public OtarOptionalServiceId[] getSvcIds()
    {
        return svcIds;
    }

    public void setSvcIds(OtarOptionalServiceId[] svcIds)
    {
        // A null argument is stored as an empty array, which keeps asBytes from failing on
        // svcIds.length.
        this.svcIds = svcIds == null ? new OtarOptionalServiceId[0] : svcIds;
    }

    public OtarMessageId[] getMsgIds()
    {
        return msgIds;
    }

    public void setMsgIds(OtarMessageId[] msgIds)
    {
        if(msgIds == null || msgIds.length < 1)
        {
            throw(new IllegalArgumentException("One MEssage ID is mandatory"));
        }
        
        this.msgIds = msgIds;
    }
}
