/*
 * Decodes a group call PTT record that names who holds the floor. It reads the call ID, a one-byte
 * PTT priority and three reserved bytes, then the talking party's TSI, number and 64-byte
 * description in one forward pass. Once those three are parsed, the constructor bundles them into
 * a TetraFlexTalkingParty. Callers can use that composite or the separate getters.
 */
package com.dorlatro.protocol.damm.tetraflex;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class TetraFlexGroupCallPttPacket {
    public TetraFlexGroupCallPttPacket(byte[] buffer) throws TetraFlexException {
        // 96 is 0x60, where the talking party description ends, so each read below is filled.
        if (buffer.length < 96) {
           throw new TetraFlexException("Not enough bytes in buffer - is it a TetraFlex Group Call PTT message?");
        }

        ByteArrayInputStream bis = new ByteArrayInputStream(buffer);
        // Unlike the call packets, offset 4 holds the PTT priority, not an action, so no enum
        // lookup can fail here. The three reserved reads still have to run so that the TSI lands
        // at offset 8.
        bis.reset();

        // 0x0000- 0x0003  31:0        Call ID
        this.callId = bis.read() + (bis.read() << 8) +
                      (bis.read() << 16) + (bis.read() << 24);

        // 0x0004          7:0         PTT Priority Level        
        this.pttPriority = bis.read();

        // 0x0005          7:0         Reserved
        bis.read();

        // 0x0006          7:0         Reserved
        bis.read();

        // 0x0007          7:0         Reserved
        bis.read();

        // 0x0008- 0x000F  63:0        Talking Party TSI
        byte[] ptsi = new byte[8];
        try {
            bis.read(ptsi);
        } catch (IOException e) {
            throw new TetraFlexException("Cannot parse Talking Party TSI", e);
        }
        this.pTsi = new TetraFlexTsi(ptsi);

        // 0x0010- 0x001F  127:0       Talking Party Number
        byte[] pnumber = new byte[16];
        try {
            bis.read(pnumber);
        } catch (IOException e) {
            throw new TetraFlexException("Cannot parse Talking Party Number", e);
        }
        this.pNumber = new TetraFlexNumber(pnumber);

        // 0x0020- 0x005F  511:0       Talking Party DescriptorDescription
        byte[] pDescription = new byte[64];
        try {
            bis.read(pDescription);
        } catch (IOException e) {
            throw new TetraFlexException("Cannot parse Talking Party DescriptorDescription", e);
        }
        // As with the other descriptions, trim strips NUL padding.
        this.pDescription = new String(pDescription, StandardCharsets.UTF_8).trim();
        // This must come after the three assignments above, because it receives their values.
        this.talkingParty = new TetraFlexTalkingParty(this.pTsi, this.pNumber, this.pDescription);
    }

    public int getCallId() {
        return callId;
    }

    public TetraFlexTalkingParty getTalkingParty() {
        return talkingParty;
    }

    public int getPttPriority() {
        return pttPriority;
    }

    public TetraFlexTsi getPTsi() {
        return pTsi;
    }

    public TetraFlexNumber getPNumber() {
        return pNumber;
    }

    public String getPDescription() {
        return pDescription;
    }

    private int callId;
    private TetraFlexTalkingParty talkingParty;
    private int pttPriority;
    private TetraFlexTsi pTsi;
    private TetraFlexNumber pNumber;
    private String pDescription;
}
