/*
 * Decodes a group call record. It reads a header (call ID, action, time-out, priority and a
 * reserved byte), then the group's TSI, number and 64-byte description, all in one sequential pass
 * of a stream in the constructor. The offsets come only from the order and size of the reads, and
 * the getters return the stored results.
 */
package com.dorlatro.protocol.damm.tetraflex;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class TetraFlexGroupCallPacket {
    public TetraFlexGroupCallPacket(byte[] buffer) throws TetraFlexException {
        // 96 is 0x60, where the group description ends, so a buffer that passes fills each read;
        // extra bytes are ignored.
        if (buffer.length < 96) {
           throw new TetraFlexException("Not enough bytes in buffer - is it a TetraFlex Group Call message?");
        }

        ByteArrayInputStream bis = new ByteArrayInputStream(buffer);
        // Reading starts at offset 0. The call ID is little-endian: 0x10 0x27 0x00 0x00 gives 16 +
        // 9984 = 10000.
        bis.reset();

        // 0x0000- 0x0003  31:0        Call ID
        this.callId = bis.read() + (bis.read() << 8) +
                      (bis.read() << 16) + (bis.read() << 24);

        // 0x0004          7:0         Call Action
        int action = bis.read();
        try {
            // An unknown action byte is reported as TetraFlexException carrying the raw value.
            this.callAction = TetraFlexCallAction.valueOf(action);
        } catch (IllegalArgumentException e) {
            throw new TetraFlexException("Invalid Action: " + action);
        }

        // 0x0005          7:0         Time Out
        this.timeOut = bis.read();

        // 0x0006          7:0         Call Priority Level
        this.callPriority = bis.read();

        // 0x0007          7:0         Reserved
        bis.read();

        // 0x0008- 0x000F  63:0        Group-TSI
        byte[] gtsi = new byte[8];
        try {
            bis.read(gtsi);
        } catch (IOException e) {
            throw new TetraFlexException("Cannot parse Group-TSI", e);
        }
        this.gTsi = new TetraFlexTsi(gtsi);

        // 0x0010- 0x001F  127:0       Group-Number
        byte[] gnumber = new byte[16];
        try {
            bis.read(gnumber);
        } catch (IOException e) {
            throw new TetraFlexException("Cannot parse Group-Number", e);
        }
        this.gNumber = new TetraFlexNumber(gnumber);

        // 0x0020- 0x005F  511:0       Group-DescriptorDescription
        byte[] gDescription = new byte[64];
        try {
            bis.read(gDescription);
        } catch (IOException e) {
            throw new TetraFlexException("Cannot parse Group-DescriptorDescription", e);
        }
        // Trimming removes NUL padding and surrounding whitespace from the 64 decoded bytes.
        this.gDescription = new String(gDescription, StandardCharsets.UTF_8).trim();
    }

    public int getCallId() {
        return callId;
    }

    public TetraFlexCallAction getCallAction() {
        return callAction;
    }

    public int getCallPriority() {
        return callPriority;
    }

    public int getTimeOut() {
        return timeOut;
    }

    public TetraFlexTsi getGTsi() {
        return gTsi;
    }

    public TetraFlexNumber getGNumber() {
        return gNumber;
    }

    public String getGDescription() {
        return gDescription;
    }

    private int callId;
    private TetraFlexCallAction callAction;
    private int callPriority;
    private int timeOut;
    private TetraFlexTsi gTsi;
    private TetraFlexNumber gNumber;
    private String gDescription;
}
