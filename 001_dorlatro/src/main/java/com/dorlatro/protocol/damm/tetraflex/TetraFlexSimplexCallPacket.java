/*
 * Decodes a simplex call record in one sequential pass of a stream in the constructor. The layout
 * matches the duplex record: a header (call ID, action, time-out, a priority byte, a reserved
 * byte) followed by A's and B's TSI, number and 64-byte description. Here, offset 6 is stored as a
 * PTT priority, and the getters return the parsed fields.
 */
package com.dorlatro.protocol.damm.tetraflex;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class TetraFlexSimplexCallPacket {
    public TetraFlexSimplexCallPacket(byte[] buffer) throws TetraFlexException {
        // 184 is 0xB8, where the B-Descriptor ends, so each fixed-size read below is filled; later
        // bytes are ignored.
        if (buffer.length < 184) {
           throw new TetraFlexException("Not enough bytes in buffer - is it a TetraFlex Simplex Call message?");
        }

        ByteArrayInputStream bis = new ByteArrayInputStream(buffer);
        // Reading starts at offset 0. The call ID is read little-endian in left-to-right order:
        // 0xFF 0xFF 0xFF 0xFF gives -1, because the shifted top byte sets the sign bit.
        bis.reset();

        // 0x0000- 0x0003  31:0        Call ID
        this.callId = bis.read() + (bis.read() << 8) +
                      (bis.read() << 16) + (bis.read() << 24);

        // 0x0004          7:0         Call Action
        int action = bis.read();
        try {
            // An IllegalArgumentException for an unknown action byte is rethrown as
            // TetraFlexException with the raw value, so callers handle one exception type.
            this.callAction = TetraFlexCallAction.valueOf(action);
        } catch (IllegalArgumentException e) {
            throw new TetraFlexException("Invalid Action: " + action);
        }

        // 0x0005          7:0         Time Out
        this.timeOut = bis.read();

        // 0x0006          7:0         PTT Priority Level        
        this.pttPriority = bis.read();

        // 0x0007          7:0         Reserved
        bis.read();

        // 0x0008- 0x000F  63:0        A-TSI
        byte[] atsi = new byte[8];
        try {
            // The try satisfies the IOException that InputStream.read(byte[]) declares.
            bis.read(atsi);
        } catch (IOException e) {
            throw new TetraFlexException("Cannot parse A-TSI", e);
        }
        this.aTsi = new TetraFlexTsi(atsi);

        // 0x0010- 0x001F  127:0       A-Number
        byte[] anumber = new byte[16];
        try {
            bis.read(anumber);
        } catch (IOException e) {
            throw new TetraFlexException("Cannot parse A-Number", e);
        }
        this.aNumber = new TetraFlexNumber(anumber);

        // 0x0020- 0x005F  511:0       A-DescriptorDescription
        byte[] aDescription = new byte[64];
        try {
            bis.read(aDescription);
        } catch (IOException e) {
            throw new TetraFlexException("Cannot parse A-DescriptorDescription", e);
        }
        // The 64 bytes are decoded as UTF-8, and trim strips NUL padding.
        this.aDescription = new String(aDescription, StandardCharsets.UTF_8).trim();

        // 0x0060- 0x0067  63:0        B-TSI
        byte[] btsi = new byte[8];
        try {
            bis.read(btsi);
        } catch (IOException e) {
            throw new TetraFlexException("Cannot parse B-TSI", e);
        }
        this.bTsi = new TetraFlexTsi(btsi);

        // 0x0068- 0x0077  127:0       B-Number
        byte[] bnumber = new byte[16];
        try {
            bis.read(bnumber);
        } catch (IOException e) {
            throw new TetraFlexException("Cannot parse B-Number", e);
        }
        this.bNumber = new TetraFlexNumber(bnumber);

        // 0x0078- 0x00B7  511:0       B-Descriptor
        byte[] bDescription = new byte[64];
        try {
            bis.read(bDescription);
        } catch (IOException e) {
            throw new TetraFlexException("Cannot parse B-DescriptorDescription", e);
        }
        // Decoded and trimmed the same way as the A description.
        this.bDescription = new String(bDescription, StandardCharsets.UTF_8).trim();
    }

    public int getCallId() {
        return callId;
    }
    
    public TetraFlexCallAction getCallAction() {
        return callAction;
    }

    public int getPttPriority() {
        return pttPriority;
    }

    public int getTimeOut() {
        return timeOut;
    }

    public TetraFlexTsi getATsi() {
        return aTsi;
    }

    public TetraFlexNumber getANumber() {
        return aNumber;
    }

    public String getADescription() {
        return aDescription;
    }

    public TetraFlexTsi getBTsi() {
        return bTsi;
    }

    public TetraFlexNumber getBNumber() {
        return bNumber;
    }

    public String getBDescription() {
        return bDescription;
    }

    /**
     * Set only in the constructor; there are no setters.
     */
    private int callId;
    private TetraFlexCallAction callAction;
    private int pttPriority;
    private int timeOut;
    private TetraFlexTsi aTsi;
    private TetraFlexNumber aNumber;
    private String aDescription;
    private TetraFlexTsi bTsi;
    private TetraFlexNumber bNumber;
    private String bDescription;

}
